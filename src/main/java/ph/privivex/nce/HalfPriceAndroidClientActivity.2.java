package ph.privivex.nce;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderEngine;
import com.rohitarya.glide.facedetection.transformation.core.GlideFaceDetector;
import com.roughike.bottombar.BottomBar;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.privivex.rtp.util.NCEAudioManagerUtil;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.EventBus;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.contacts.ContactPhotoLoader;
import ph.privivex.nce.contacts.MultiContactView_;
import ph.privivex.nce.contacts.NewGroupSaveActivity;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.contacts.dialogs.NCEFavoritesDialog;
import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.customviews.NonSwipeableViewPager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.moods.cache.EmojiCache;
import ph.privivex.nce.moods.cache.RichLinkCache;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.more.HelpAndTutorialsView;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.MoreView;
import ph.privivex.nce.more.NewsActivity;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class HalfPriceAndroidClientActivity extends NCEBaseActivity implements AppBarLayout.OnOffsetChangedListener,
		SearchView.OnQueryTextListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
		SlidingUpPanelLayout.PanelSlideListener {

	static HalfPriceAndroidClientActivity instance;
	private static Handler uiHandler;
	public static int activeCount;
	public static String[] arguments;
	public static int activeState = 0, callCounter = 0;
	public static boolean flagD = false, flagE = false,
			flagF = false, flagG = false, flagH = false, flagI = false,
			isSyncing = false, flagL = false, flagM = true,
			exiting = false, flagU = false, checkingPermission = false;
	private static HalfPriceService halfPriceService = null;

	public boolean finishing;
	EventBus eventBus;
	LocalBroadcastManager localBroadcastManager;
	public MyConnectionsDialog myConnectionsDialog;
	public GenericDialog genericDialog;

	public Toolbar toolbar;
	public CoolBarDialog coolBarDialog, coolBarDialogRight;
	public AppBarLayout appBarLayout;
	public FirebaseAnalytics firebaseAnalytics;
	public NCEFavoritesDialog favoritesDialog;
	public NotificationManager notificationManager;
	public PeopleManager peopleManager;
	public MessagesManager messagesManager;
	public MoreManager moreManager;
	public MoodsManager moodsManager;
	public FabButtonManager fabButtonManager;
	public ToolbarManager toolbarManager;
	public DialPadView dialPadView;
	public BadgeTabLayout badgeTabLayout;
	public BottomBar bottomBar;
	public NonSwipeableViewPager viewPager;
	public TextView titleText;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private SimStateListener simStateListener;
	private GenericDialog confirmDialog;
	private Intent nextIntent;
	private ServiceConnection serviceConnection;
	private MainPageAdapter mainPageAdapter;
	private Cursor bannerCursor;
	private SharedPreferences.Editor prefsEditor;
	private AlertDialog alertDialog;
	private final BannerBroadcastReceiver bannerReceiver = new BannerBroadcastReceiver();
	public String contactNumber, contactName, avatarUrl;
	public Uri sharedUri;

	public boolean isAnchored;

	View.OnClickListener clickListener;
	FacebookCallback<Sharer.Result> shareCallback;
	public int currentActivityState;
	public int resumeCount;
	public String searchQuery;
	private boolean isSearching;
	private BroadcastReceiver progressReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this has to come
		// before super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstanceState);

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		VoopeeApplication.emoticonFetcher.setPaused(false);
		VoopeeApplication.stickerFetcher.setPaused(false);
		VoopeeApplication.avatarFetcher.setPaused(false);
		VoopeeApplication.mmsPhotoFetcher.setPaused(false);
		EmojiCache.getInstance().setPaused(false);
		RichLinkCache.getInstance().setPaused(false);

		eventBus = EventBus.getDefault();
		// Registering twice with EventBus throws, so skip it when already registered.
		if (!eventBus.isRegistered(this)) eventBus.register(this);
		GlideFaceDetector.initialize(this);
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));

		AccountsUtils.checkAccount();

		uiHandler = new Handler();
		flagI = true;

		// Everything that needs the service (emoticon map, pending messages, views, the start
		// intent) waits for this callback instead of running in onCreate.
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				halfPriceService = ((HalfPriceService.HalfPriceServiceBinder) service)
						.getService();

				initializeEmoticonMap();
				halfPriceService.activity = HalfPriceAndroidClientActivity.this;

				String welcomeSmsSenderFromPreferences = Common.getInstance().prefs
						.getString("welcomeSmsAddr", "");
				String welcomeSmsFromPreferences = Common.getInstance().prefs
						.getString("welcomeSms", "");

				// The welcome SMS is delivered once, and its stored sender and text are then
				// cleared so a later bind does not deliver it again.
				if (!"".equals(welcomeSmsFromPreferences) && !"".equals(welcomeSmsSenderFromPreferences)) {
					halfPriceService.doMessageReceived(welcomeSmsSenderFromPreferences, welcomeSmsFromPreferences, true, 0L, null, null);
					Common.getInstance().setWelcomeSmsAddress("");
					Common.getInstance().setWelcomeSms("");
				} else if (!"".equals(Common.getInstance().prefs.getString(
						"pref_change_sim_sms", ""))
						&& !"".equals(Common.getInstance().prefs.getString(
								"pref_change_sim_sms_address", ""))) {
					halfPriceService.onMessageReceived(welcomeSmsSenderFromPreferences, welcomeSmsFromPreferences);
					Common.getInstance().setChangeSimSms("");
					Common.getInstance().setChangeSimSmsAddress("");
				}

				String smsSenderFromPreferences = Common.getInstance().getPendingSmsAddress();
				String smsFromPreferences = Common.getInstance().getPendingSms();

				if (!"".equals(smsFromPreferences) && !"".equals(smsSenderFromPreferences)) {
					halfPriceService.onMessageReceived(smsSenderFromPreferences, smsFromPreferences);
				}

				// Keeps the music stream volume as it was when the service connected.
				activeCount = halfPriceService.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);

				initViews();

				// A shared URI in the extras takes the place of normal intent handling.
				if (getIntent() != null) {
					sharedUri = getIntent().getExtras() != null ? (Uri)getIntent().getExtras().get("sharedURI") : null;

					new StringBuilder().append("Halfprice sharedURI :: ").append(sharedUri);

					if (getIntent().getExtras() != null && sharedUri != null) {
						handleSharedUri();
					} else {
						handleIntent(getIntent());
					}
				}

				halfPriceService.postNotificationUpdate();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Pending connection updates are cancelled before the reference is dropped, since
				// they hold the old service.
				if (halfPriceService.updateConnections != null) {
					halfPriceService.updateConnections.cancel(true);
				}
				halfPriceService = null;
			}
		};
		ThemeUtils.applyTheme((Activity) this);

		// The full-screen layout is used only while no sync is running and message sync is
		// enabled. Only the other layout wires up the toolbar, app bar and drawer, so those fields
		// stay null on the full-screen path.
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
		// The audio mode is reset only when no call screen is active, so an ongoing call's audio
		// is left alone.
		if (!CallScreenActivity.isActive) {
			NCEAudioManagerUtil.setAudioMode(0);
		}

		// Registered once here and unregistered in onDestroy. Keep the pair in create and destroy.
		registerReceiver(bannerReceiver, new IntentFilter("ph.privivex.nce.BANNER"));

		// After a SIM change with status 1 the loading state goes back to 0 and contact sync
		// starts over. Otherwise the loading state follows the SIM state.
		if (Common.getInstance().isSimChanged()
				&& Common.getInstance().getSimChangeStatus() == 1) {
			Common.getInstance().setLoadingState(
					0);
			ContactManager.resetSync();

		} else {
			new StringBuilder().append("Initial Loading:: getSimState:: START onCreate ").append(Common.getInstance().getSimState());
			new StringBuilder().append("Initial Loading:: getChangeSimOption:: START onCreate ").append(Common.getInstance().getChangeSimOption());

			// && binds tighter than ||, so this reads as (SIM state 3 and change option not 1) or
			// SIM state 4. The same test in onResume sends the user to SignUpActivity, so keep
			// both in step.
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

		// Contacts are synced only once the read permission is held.
		if (PermissionUtils.hasPermissions(this, android.Manifest.permission.READ_CONTACTS)) {
			ContactManager.getInstance().syncContacts();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		flagG = true;

		// When permissions are missing, the rest of this method is skipped: no progress receiver,
		// no SIM check, no service start. It all waits for a later resume with permissions
		// granted.
		if (!PermissionUtils.hasPermissions(instance, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
			PermissionUtils.requestMultiplePermissions(instance, StringUtils.getString(R.string.permission_description_sign_up_not_enabled_prompt), 112, 112,
					PermissionUtils.VIEW_SIGN_UP_CONTACTS, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
		}
		else {
			localBroadcastManager = LocalBroadcastManager.getInstance(instance);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("halfprice_message_progress");
			// Registered on each resume that has permissions, and unregistered in onPause.
			localBroadcastManager.registerReceiver(progressReceiver, intentFilter);

			new StringBuilder().append("checkingPermission:: ").append(checkingPermission);
			// Either dialog may still be null here, which the catch covers.
			try {
				if (isGenericDialogShowing()) {
					genericDialog.dismissDialog();
				}
				if (isSecondaryDialogShowing()) {
					confirmDialog.dismissDialog();
				}
			} catch (NullPointerException e) {
				// a dialog may not have been created yet
			}
			VoopeeApplication.resetPresenceIfStale();

			VoopeeApplication.emoticonFetcher.setPaused(false);
			VoopeeApplication.stickerFetcher.setPaused(false);
			VoopeeApplication.mmsPhotoFetcher.setPaused(false);
			VoopeeApplication.avatarFetcher.setPaused(false);

			supportInvalidateOptionsMenu();
			// Counts only resumes that got past the permission check. The service is started and
			// bound only when this reaches 1, so a resume that stops at the permission request
			// never starts it.
			resumeCount++;

			new StringBuilder().append("current activity state == ").append(currentActivityState);

			CallScreenActivity.isVisible = false;
			instance = this;

			// While a call screen is active the SIM checks are skipped, so the call is never cut
			// off by a jump to sign-up.
			if (!CallScreenActivity.isActive) {
				if (Common.getInstance().isSimChanged()
						&& Common.getInstance().getSimChangeStatus() == 1) {
					Common.getInstance().setLoadingState(0);
					ContactManager.resetSync();

					// NEW_TASK together with finish() replaces this screen with sign-up instead of
					// stacking on top of it.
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
								startPrepareTask();
							}

							nextIntent = getIntent();

							startHalfPriceService();
							bindHalfPriceService();
						}

						initViews();
					}
				}
			} else {
				// Same first-resume setup as above, for when a call screen is active.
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
			localBroadcastManager.unregisterReceiver(progressReceiver);
		}

		saveLastState();
		flagG = false;
		CallScreenActivity.isVisible = false;

		// The assignment happens inside the test: callCounter takes currentActivityState, then is
		// reset to 0 when that state is 2.
		if ((callCounter = currentActivityState) == 2) {
			callCounter = 0;
		}

		if (!CallScreenActivity.isActive) {
			// The speakerphone is switched off only outside a call, so a live call keeps its audio
			// route.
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
		new StringBuilder().append("onStop :: ").append(HomeScreenMediaChooser.a);
		if (instance != null) {
			Common.getInstance();
			// Preferences are written on every stop so they survive the process being killed.
			Common.savePreferences(instance);
		}
		if (!HomeScreenMediaChooser.a) {
			BitmapUtils.isLoading = false;
		}
	}

	@Override
	protected void onDestroy() {
		flagI = false;
		MultiContactView_.clearPeopleAdapter();
		MultiContactView_.resetAllPosition();
		MultiContactView_.resetVoopeePosition();
		MessagesThreadView.resetFirstVisiblePosition();
		MessagesThreadView.resetFirstVisibleOffset();
		NewGroupSaveActivity.resetListPosition();
		HelpAndTutorialsView.resetPosition();
		MoreView.resetMenuIndex();
		NewsActivity.resetScrollPosition();
		// Fetchers and caches are closed only when no sync is running, so a running sync can keep
		// using them.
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
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().d();
			ImageLoaderEngine imageLoaderEngine = ImageLoader.getInstance().engine;
			// Only executors the image loader created itself are shut down. Custom executors
			// belong to whoever supplied them.
			if (!imageLoaderEngine.configuration.customExecutor) {
				((ExecutorService) imageLoaderEngine.taskExecutor).shutdownNow();
			}
			if (!imageLoaderEngine.configuration.customExecutorForCachedImages) {
				((ExecutorService) imageLoaderEngine.taskExecutorForCachedImages).shutdownNow();
			}
			imageLoaderEngine.cacheKeysForImageAwares.clear();
			imageLoaderEngine.uriLocks.clear();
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

		if (bannerCursor != null) {
			bannerCursor.close();
		}

		bannerCursor = null;

		if (messagesManager != null && messagesManager.smsDetailsView != null) {
			messagesManager.smsDetailsView.messageThread = null;
		}

		Common.getInstance().setOpenedThreadId("");
		Common.getInstance().setOpenedContactNumber("");
		// The pending transfer is reset to an amount of "0" and an empty recipient.
		Prefs.putString2(TransferView.amountKey, "0");
		Prefs.putString2(TransferView.recipientNameKey, "");
		if (myConnectionsDialog != null) {
			// abortBroadcast applies only to ordered broadcasts, so it is guarded by
			// isOrderedBroadcast.
			if (myConnectionsDialog.wifiReceiver.isOrderedBroadcast()) {
				myConnectionsDialog.wifiReceiver.abortBroadcast();
			}
			try {
				// The wifi receiver may never have been registered, and unregistering it would
				// then throw, so failures are only logged.
				unregisterReceiver(myConnectionsDialog.wifiReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (bannerReceiver != null) {
			unregisterReceiver(bannerReceiver);
		}
		eventBus.unregister(this);
		peopleManager = null;
		dialPadView = null;
		messagesManager = null;
		moodsManager = null;
		moreManager = null;

		SMSDetailsView.lastGroupId = null;
		SMSDetailsView.contactMappings = null;

		// The service is bound only on the first resume with permissions granted, so it may never
		// have been bound; the catches cover unbinding in that case.
		try {
			unbindHalfPriceService();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// super.onDestroy runs last, after all receivers, dialogs and the service are released.
		super.onDestroy();
	}
}
