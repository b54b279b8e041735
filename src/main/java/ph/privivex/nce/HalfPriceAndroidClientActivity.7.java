package ph.privivex.nce;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import com.facebook.CallbackManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.lang.reflect.Method;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class HalfPriceAndroidClientActivity extends NCEBaseActivity
        implements
        AppBarLayout.OnOffsetChangedListener,
        SearchView.OnQueryTextListener,
        View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        SlidingUpPanelLayout.PanelSlideListener {


    public static int activeState = 0;
    public static int callCounter = 0;

    public static boolean flagD = false;
    public static boolean flagI = false;
    public static boolean flagH = false;
    public static boolean flagE = false;
    public static boolean flagU = false;
    public static boolean flagW = false;

    public static boolean gKillWebservice = false;

    public static boolean isBadgeShown = false;
    public static boolean isDrawerOpen = false;
    static HalfPriceAndroidClientActivity instance = null;

    public MoreManager moreManager;

    public static int activeCount;

    private ImageView footerImage;
    private TextView footerTitle;
    private TextView footerSubtitle;


    private CallbackManager callbackManager;
    private SimStateListener simStateListener;
    private Thread pictureThread;
    private Bitmap avatarBitmap;


    NavigationView navigationView;

    /**
     * Builds the footer name, preferring the MyInfo names over the stored FNAME and LNAME prefs.
     * The literal strings "null" and "(null)" count as missing. Views are set directly, so this
     * must run on the UI thread.
     */
    public final void updateNameDisplay() {
        final MyInfo myInfo = Common.getInstance().getMyInfo();

        final CharSequence CURRENT_FNAME = EmoticonParser.parseWithDensity(Prefs.getString2("FNAME", ""),
                (int) getResources().getDimension(R.dimen.button_size_medium));
        final CharSequence CURRENT_LNAME = EmoticonParser.parseWithDensity(Prefs.getString2("LNAME", ""),
                (int) getResources().getDimension(R.dimen.button_size_medium));

        footerSubtitle.setText(Constants.withPlusPrefix(Common.getInstance().getMsisdn()));

        if (myInfo != null) {
            if (myInfo.getmFname() != null
                    && !myInfo.getmFname().equals("null") && !myInfo.getmFname().equals("(null)") && !TextUtils.isEmpty(myInfo.getmFname())) {
                getResources().getDimension(R.dimen.button_size_medium);
                // The trailing space separates the first name from the last name appended below.
                footerTitle.setText(ContactManager.parseEmoticons(myInfo.getmFname() + " "));
            } else {
                if (!TextUtils.isEmpty(CURRENT_FNAME)) {
                    footerTitle.setText(CURRENT_FNAME + " ");
                } else {
                    // Clears the title so the appends below do not add to stale text.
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
            // Without MyInfo, the title is not cleared first. If neither stored name is usable,
            // the title keeps its previous text.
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
        // Any earlier loader is interrupted and dropped, so only the newest thread is tracked in
        // pictureThread.
        if (pictureThread != null) {
            pictureThread.interrupt();
        }
        pictureThread = null;
        if (footerImage != null) {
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
                if (file.exists() && file.length() > 0) {
                    pictureThread = new Thread(new Runnable() {
                        public void run() {
                            String fileToDecode;
                            // The avatar cache key is the path text after its last underscore. For
                            // example, "/data/pic_42.jpg" gives "42.jpg". A path without an
                            // underscore is used whole.
                            if (file.getPath() != null && file.getPath().contains("_")) {
                                int lastIndexUnderScore = file.getPath().lastIndexOf("_");
                                fileToDecode = file.getPath().substring(lastIndexUnderScore + 1);
                            } else {
                                fileToDecode = file.getPath();
                            }
                            avatarBitmap = VoopeeApplication.avatarFetcher.getBitmap(fileToDecode);
                            // On a cache miss, the file is decoded directly. If both fail, the
                            // cached copy is tried through loadCachedPicture.
                            if (avatarBitmap == null) {
                                avatarBitmap = BitmapUtils.decodeFileIfExists(file.getPath());
                            }
                            if (avatarBitmap != null) {
                                getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The changed flag is cleared only after a successful load
                                        // from the primary picture file.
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
     * Shows the cached profile picture, or the default icon when no bitmap can be obtained.
     * Decoding runs on the calling thread, and only view updates are posted to the UI thread.
     * Exceptions are printed and leave the image unchanged.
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
                    // A non-empty primary picture takes precedence and is loaded through
                    // loadProfilePicture instead.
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

    /**
     * Fills the network name and signal bars in the header view, which is the action view of the
     * first menu item.
     */
    public final void updateNavHeader() {
        if (navigationView != null && moreManager != null) { //set nav network & signal bars
            View headerLayout = navigationView.getMenu().getItem(0).getActionView(); //header view

            TextView tv_signal_value = (TextView) headerLayout.findViewById(R.id.signal_value);
            TextView tv_network = (TextView) headerLayout.findViewById(R.id.tv_network);
            ImageView iv_signal = (ImageView) headerLayout.findViewById(R.id.iv_signal);

            // An empty network name leaves the previously shown name in place.
            if (!TextUtils.isEmpty(MoreManager.getNetworkName())) {
                tv_network.setText(MoreManager.getNetworkName());
            }

            if (BitmapUtils.getStatusInfo() != null) {
                // The signal views are hidden when the network name equals the localized Wi-Fi
                // label.
                if (MoreManager.getNetworkName().equals(StringUtils.getString(R.string.wifi_network))) {
                    tv_signal_value.setVisibility(View.GONE);
                    iv_signal.setVisibility(View.GONE);
                } else {
                    tv_signal_value.setVisibility(View.VISIBLE);
                    iv_signal.setVisibility(View.VISIBLE);
                    // Index 1 of the status info holds the signal value, and index 0 holds its
                    // Drawable.
                    tv_signal_value.setText(String.valueOf(BitmapUtils.getStatusInfo()[1]));
                    iv_signal.setBackgroundDrawable((Drawable) BitmapUtils.getStatusInfo()[0]);
                }
            }
        }
    }

    class SimStateListener extends PhoneStateListener {
        private SimStateListener() {
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int signalStrengthGsm = signalStrength.getGsmSignalStrength();
            // Only positive GSM readings lead to a re-check, and only while the SIM reports ready.
            if (signalStrengthGsm > 0) {
                TelephonyManager telManager = (TelephonyManager) VoopeeApplication.getAppContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    checkSimState();
                }
            }
        }
    }

    public final void checkSimState() {
        TelephonyManager telMan = (TelephonyManager)
                VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (telMan.getSimState() == TelephonyManager.SIM_STATE_READY) {
            if (simStateListener != null) {
                // Stops signal callbacks so that reading the SIM happens only once per
                // registration.
                telMan.listen(simStateListener, PhoneStateListener.LISTEN_NONE);
            }
            // Identifiers are read only when all PHONE_CONTACTS_STORAGE_PERMISSIONS are granted.
            // Otherwise nothing is stored.
            if (PermissionUtils.hasPermissions(SignUpActivity.getInstance(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
                String msisdn = telMan.getLine1Number();
                String subscriberId = telMan.getSubscriberId();
                String serialNumber = telMan.getSimSerialNumber();

                // On API 22 and up, the SIM in slot 0 overrides all three values read above. The
                // subscriber id comes from the per-subscription getSubscriberId(int), looked up by
                // reflection. If that call fails, the value read from TelephonyManager above is
                // kept.
                if (Build.VERSION.SDK_INT >= 22) { // API 22 and up: read the SIM in slot 0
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

                // The SIM values are stored only while no IMSI has been saved yet. A null
                // subscriberId leaves the IMSI unset, so a later call can store all three values
                // again.
                if (Common.getInstance().getSimImsi() == null) {
                    Common.getInstance().setSimMsisdn(msisdn);
                    Common.getInstance().setSimImsi(subscriberId);
                    Common.getInstance().setSimSerial(serialNumber);
                }
            }
        } else if (telMan.getSimState() != TelephonyManager.SIM_STATE_ABSENT &&
                telMan.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN) {
            // One listener instance is reused, so registering again replaces the earlier
            // registration rather than adding a second one.
            if (simStateListener == null) {
                simStateListener = new SimStateListener();
            }
            telMan.listen(simStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } else {
            // No SIM or unknown state. The registration type and retry count are reset only when
            // no MSISDN is stored yet or the MSISDN is meant to come from the SIM.
            if ("".equals(Common.getInstance().getMsisdn()) || SettingsProvider.GET_MSISDN_FROM_SIM) {
                Common.getInstance().setRegistrationType(4); //reset to 4
                Common.getInstance().setRetryCount(0);
            }
        }
    }
}
