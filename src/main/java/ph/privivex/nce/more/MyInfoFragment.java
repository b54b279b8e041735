/*
 * Shows and edits the user's own profile (name, email, country, numbers, expiry and profile photo)
 * and saves changes to preferences, to the shared Common state and to the server. Field taps open
 * a shared MyInfoEdit dialog. The photo sheet leads to the gallery (request 1) or the camera
 * (request 3), and both then go to the cropper (request 2); onActivityResult handles each result
 * and finally shows the cropped image in profilePic. Saving goes through onClickSaveInfo or
 * ProfileSaveRunnable and then saveInfo, which sends the mandatory data and starts a 15 second
 * failure timer. Cancelling goes through cancelEditing, which reloads the fields from preferences
 * and returns to More. Public static flags carry the photo state between these steps, and
 * ProfileSaveRunnable also reads and resets them.
 */
package ph.privivex.nce.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.cocosw.bottomsheet.BottomSheet;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.background.NCETimers;
import ph.privivex.nce.client.service.impl.NCEUploadPhotoServiceImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.customviews.RobotoLightTextView;
import ph.privivex.nce.customviews.RobotoMediumButton;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.more.dialogs.MyInfoSelectCountryDialog;
import ph.privivex.nce.more.dialogs.PopUpDialog;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.MandatoryDataModel;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

/**
 * ButterKnife binds the views in onCreateView and unbinds them in onDestroyView, so any method
 * that touches them needs a live view. The posted UI tasks check profilePic for null for that
 * reason.
 */
public class MyInfoFragment extends OptimizedFragment {

    static final String TAG = MyInfoFragment.class.getSimpleName();
    /**
     * Set once a new photo has entered the crop flow. On save it selects uploading the temp photo
     * file, and both save and cancel clear it.
     */
    public static boolean isPickingPhoto = false;
    /**
     * Set by the remove-photo item. On save it becomes a server delete when registered, or sets
     * Common's deleted and pending flags otherwise, and is then cleared.
     */
    public static boolean isPhotoDeletePending = false;
    /**
     * Set by every activity result and cleared on view creation and on destroy. While it is true,
     * loadProfilePicture shows the temp photo even if Common still records the photo as deleted.
     */
    public static boolean isPhotoChanged = false;
    /**
     * Marks unsaved edits. cancelEditing shows the changes-canceled notice only when it is set,
     * and a save clears it.
     */
    public static boolean hasPendingChanges = false;
    /**
     * Chooses between the two bottom sheet menus and follows whichever image profilePic currently
     * shows.
     */
    public static boolean isDefaultPhoto = true;
    static int pendingCount = 0;
    private PopUpDialog popUpDialog;
    Bitmap profileBitmap;
    /**
     * In-memory edits, where null means the field was not edited. refreshProfileViews then falls
     * back to preferences, and onClickSaveInfo writes only the non-null values.
     */
    String firstName;
    String lastName;
    String email;
    /**
     * Matches every character that is not an ASCII letter or a space. Names are stripped with it
     * before display, so José O'Neil shows as Jos ONeil.
     */
    String invalidNameRegex = "[^A-Za-z ]";
    boolean isPng = false;
    /**
     * Index into R.array.countries_id that is handed to the country dialog. It is reloaded from
     * COUNTRY_POS, with defaultCountryPos as the fallback.
     */
    public int selectedCountryPos = 0;
    /**
     * Background decoder started by loadProfilePicture; each new load interrupts the previous
     * thread before replacing it.
     */
    Thread photoLoadThread;
    @BindView(R.id.tapFName)
    public LinearLayout tapFName;
    @BindView(R.id.tapLName)
    LinearLayout tapLName;
    @BindView(R.id.tapEmail)
    LinearLayout tapEmail;
    @BindView(R.id.readMore)
    LinearLayout readMore;
    @BindView(R.id.expirationLayout)
    LinearLayout expirationLayout;
    @BindView(R.id.expiryInfoLayout)
    LinearLayout expiryInfoLayout;
    @BindView(R.id.text_fname)
    public RobotoLightTextView text_fname;
    @BindView(R.id.text_lname)
    public RobotoLightTextView text_lname;
    @BindView(R.id.text_country)
    public RobotoLightTextView text_country;
    @BindView(R.id.text_number)
    RobotoLightTextView text_number;
    @BindView(R.id.text_simNumber)
    RobotoLightTextView text_simNumber;
    @BindView(R.id.text_email)
    RobotoLightTextView text_email;
    @BindView(R.id.text_expiration)
    RobotoLightTextView text_expiration;
    @BindView(R.id.save)
    RobotoMediumButton save;
    @BindView(R.id.emailLabel)
    RobotoLightTextView emailLabel;
    @BindView(R.id.firstNameLabel)
    RobotoLightTextView firstNameLabel;
    @BindView(R.id.lastNameLabel)
    RobotoLightTextView lastNameLabel;
    @BindView(R.id.profile_pic)
    AppCompatImageView profilePic;

    @BindView(R.id.textviewYourCurrentBal)
    RobotoLightTextView textviewYourCurrentBal;

    @BindView(R.id.text_add_photo)
    TextView text_add_photo;
    /**
     * Taken from SipManager when one exists; it stays null otherwise.
     */
    HalfPriceService halfPriceService;
    /**
     * True while the page was opened from top-up mode 1 or 2. It enables the required-field
     * markers, the empty-name dialog and the return into top-up after save or cancel.
     */
    public boolean isFromTopUp = false;
    public int pendingUpdates = 0;
    public String previousFirstName, previousLastName;
    /**
     * When true, onActivityCreated skips asking MoreManager to refresh the info; cancelEditing
     * resets it.
     */
    public boolean isFromSave;
    /**
     * Built in onCreateView only when isFromTopUp is set, which is also the only case in which
     * onClickSaveInfo shows it.
     */
    public PopUpMaterialDialog materialDialog;
    public MandatoryDataModel mandatoryData;
    private ProgressDialog waitDialog;
    /**
     * Save failure timer; saveInfo starts it and cancelSaveTimeout stops it.
     */
    private CountDownTimer timeoutTimer;
    /**
     * Time of the last accepted field tap. Every tap listener shares it, so the one second guard
     * spans all fields.
     */
    private long lastClickTime = 0;
    private Unbinder unbinder;
    /**
     * One MyInfoEdit dialog reused for every field; each show first gives it that field's value
     * and label.
     */
    private MyInfoEdit editFragment;
    /**
     * Position of the current country in R.array.countries_id, found in onActivityCreated. It
     * stays 0 when the country name is not in the array.
     */
    private int defaultCountryPos;
    private ProgressDialog progressDialog;
    private FabButtonManager fabButtonManager;
    private ToolbarManager toolbarManager;
    private AvatarManager avatarManager;

    @OnClick(R.id.profile_pic)
    public void onClickProfilePic() {
        // The sheet and its permission requests are tied to the activity instance, not to this
        // fragment's context.
        BottomSheet.Builder builder = new BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance()).title(StringUtils.getString(R.string.profile_photo));
        // The menu resource depends on isDefaultPhoto: one menu for the default image and another
        // once a custom photo is shown.
        builder.sheet(isDefaultPhoto ? R.menu.menu_take_photo : R.menu.menu_choose_photo).listener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.choose_photo:
                        // Without storage read permission nothing is launched now; a permission
                        // request goes out instead.
                        if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), "android.permission.READ_EXTERNAL_STORAGE")) {
                            launchMediaChooser();
                        } else {
                            PermissionUtils.requestPermissionWithSettings(HalfPriceAndroidClientActivity.getInstance(), "android.permission.READ_EXTERNAL_STORAGE", StringUtils.getString(R.string.permission_storage), 888, 0, PermissionUtils.SETTINGS_PROMPT);
                        }
                        break;
                    case R.id.take_photo:
                        if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_PERMISSIONS)) {
                            launchCamera();
                        } else {
                            PermissionUtils.requestMultiplePermissions(HalfPriceAndroidClientActivity.getInstance(), StringUtils.getString(R.string.permission_storage_camera), 444, 444, PermissionUtils.SETTINGS_PROMPT, PermissionUtils.CAMERA_PERMISSIONS);
                        }
                        break;
                    // Removal is local only: the default image and the add-photo hint appear, and
                    // the server delete waits for save.
                    case R.id.remove_photo:

                        hasPendingChanges = true;

                        isPhotoDeletePending = true;
                        isDefaultPhoto = true;
                        profilePic.setImageResource(R.drawable.ic_default_profile);
                        text_add_photo.setVisibility(View.VISIBLE);

                        break;
                    // Re-crops the current photo, using the temp file when it has content and the
                    // stored profile photo file otherwise.
                    case R.id.edit_photo:
                        isPickingPhoto = true;
                        isPhotoDeletePending = false;
                        Common.getInstance().setProfilePicPending(false);

                        new StringBuilder("NCEFileUtility.getTempFile() :: ").append(NCEFileUtility.getTempFile().length());
                        beginCrop(Uri.fromFile(NCEFileUtility.getTempFile().length() > 0 ? NCEFileUtility.getTempFile() : NCEFileUtility.getProfilePhotoFile()));
                        break;
                }
                return false;
            }

        });

        builder.show();
    }

    @OnClick(R.id.cancel)
    public void onClickCancelInfo() {
        cancelEditing();
    }

    @OnClick(R.id.save)
    public void onClickSaveInfo() {
        // In top-up flow both names are required. With both fields empty, the notice dialog is
        // shown and nothing is saved.
        if (isFromTopUp && text_fname.length() == 0 && text_lname.length() == 0) {
            materialDialog.show();
        } else {
            // Stops MoreManager's pending timeout so that it cannot fire during this save.
            if (MoreManager.getTimeoutTimer() != null) {
                MoreManager.getTimeoutTimer().cancel();
                MoreManager.clearTimeoutTimer();
            }
            hasPendingChanges = false;
            MyInfoEdit.saved = false;
            MyInfo myInfo = new MyInfo();
            // Only fields with an in-memory edit are written. Null fields keep their stored
            // preference values, which saveInfo reads later.
            if (firstName != null) {
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString2("FNAME", firstName);
                myInfo.setmFname(firstName);
            }
            if (lastName != null) {
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString2("LNAME", lastName);
                myInfo.setmLname(lastName);
            }
            if (email != null) {
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString2("EMAIL", email);
                myInfo.setmEmail(email);
            }
            // Common's info is replaced only when both names are present, so a partial edit leaves
            // the previous record there.
            if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
                Common.getInstance().setMyInfo(myInfo);
            }
            pendingUpdates = 0;
            // The network, registration and photo decisions run as a task posted to the activity's
            // UI thread.
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isConnected(HalfPriceAndroidClientActivity.getInstance())) {
                        if (Utils.isRegistered(HalfPriceService.getSipState())) {
                            // Photo actions in priority order: a pending delete first; then, with
                            // no new photo, only a presence republish when a photo URL exists;
                            // otherwise an upload of the new temp photo.
                            if (isPhotoDeletePending) {
                                isPhotoDeletePending = false;
                                syncProfilePhoto(true);
                            } else if (!isPickingPhoto && !Common.getInstance().isProfilePicPending()) {
                                // With an uploaded photo URL, presence is republished through the
                                // NCEPresenceSync job (job id 2) and the holder copy is refreshed.
                                // An IllegalStateException from enqueueWork is only logged.
                                if (NCEUploadPhotoServiceImpl.getInstance().photoUrl != null) {
                                    Intent ncePresenceSyncIntent = new Intent(VoopeeApplication.getAppContext(), NCEPresenceSync.class);
                                    ncePresenceSyncIntent.setAction("ph.privivex.nce.ACTION_PUBLISH");
                                    try {
                                        JobIntentService.enqueueWork(VoopeeApplication.getAppContext(), NCEPresenceSync.class, 2, ncePresenceSyncIntent);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                    copyProfilePhotoToHolder();
                                }
                            } else {
                                // For a new or pending photo, Common's pending and deleted flags
                                // are cleared before the temp file upload, and the holder copy is
                                // refreshed after it.
                                Common.getInstance().setProfilePicPending(false);
                                Common.getInstance().setProfilePicDeleted(false);
                                syncProfilePhoto(false);
                                isPickingPhoto = false;
                                copyProfilePhotoToHolder();
                            }
                            saveInfo();
                        } else {
                            if (isPhotoDeletePending) {
                                Common.getInstance().setProfilePicDeleted(true);
                                Common.getInstance().setProfilePicPending(true);
                                isPhotoDeletePending = false;
                            } else {
                                Common.getInstance().setInfoUpdatePending(true);
                            }
                            // The user's own contact is looked up by normalized number. Its cached
                            // avatar is dropped only when both the contact and its id exist.
                            String contactKey = StringUtils.normalizeNumber(Common.getInstance().getMyNumber());
                            if (ContactManager.getInstance() != null && ContactManager.getInstance().contactsByNumber != null
                                    && ContactManager.getInstance().contactsByNumber.get(contactKey) != null
                                    && ContactManager.getInstance().contactsByNumber.get(contactKey).getContactId() != null) {
                                ContactManager.getInstance().avatarCache.remove(ContactManager.getInstance().contactsByNumber.get(contactKey).getContactId());
                            }
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.info_save_failed);
                        }
                    } else {
                        // Offline follows the same pattern, but non-delete changes also refresh
                        // the holder photo copy, and the notice says the updates are pending.
                        if (isPhotoDeletePending) {
                            Common.getInstance().setProfilePicDeleted(true);
                            Common.getInstance().setProfilePicPending(true);
                            isPhotoDeletePending = false;
                        } else {
                            Common.getInstance().setInfoUpdatePending(true);
                            copyProfilePhotoToHolder();
                        }
                        String contactKey = StringUtils.normalizeNumber(Common.getInstance().getMyNumber());
                        if (ContactManager.getInstance() != null && ContactManager.getInstance().contactsByNumber != null
                                && ContactManager.getInstance().contactsByNumber.get(contactKey) != null
                                && ContactManager.getInstance().contactsByNumber.get(contactKey).getContactId() != null) {
                            ContactManager.getInstance().avatarCache.remove(ContactManager.getInstance().contactsByNumber.get(contactKey).getContactId());
                        }
                        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.invalid_connection_info_updates_pending);
                    }
                    // After any outcome a top-up caller resumes: mode 1 continues the top-up and
                    // mode 2 continues its options.
                    if (isFromTopUp) {
                        if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode == 1) {
                            HalfPriceAndroidClientActivity.getInstance().moreManager.continueTopUp();
                        } else if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode == 2) {
                            HalfPriceAndroidClientActivity.getInstance().moreManager.continueTopUpOptions();
                        }
                    }
                    // Cleared last, after the photo branch above has read it.
                    isPickingPhoto = false;
                }
            });
        }
    }

    /**
     * Picks a BitmapFactory sample size (any integer, not only a power of two) that brings the
     * image near 1024x1024 and under 1024*1024*2 pixels. For 4000x3000, the height ratio 2.93
     * rounds to 3 and the width ratio 3.91 rounds to 4. The smaller value, 3, is taken, and
     * 12,000,000/9 = 1,333,333 is under 2,097,152, so 3 is returned. Images within 1024 on both
     * sides return 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options opt) {
        int reqWidth = 1024;
        int reqHeight = 1024;
        final int height = opt.outHeight;
        final int width = opt.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int desiredScale = Math.round((float) height / reqHeight);

            int widthScale = Math.round((float) width / reqWidth);

            // The smaller ratio means less downsampling; the loop below then raises it while the
            // sampled pixel count still exceeds the cap.
            inSampleSize = desiredScale < widthScale ? desiredScale : widthScale;

            float totalPixels = width * height;

            float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (float) (inSampleSize * inSampleSize) > totalReqPixelsCap) {

                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns a rotated copy and recycles the input, so callers must replace their reference with
     * the result, as the EXIF switch does.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
        );
        bitmap.recycle();
        return rotated;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh view starts with no photo change, so loadProfilePicture respects a recorded
        // deletion until a new result arrives.
        isPhotoChanged = false;

        View view = inflater.inflate(R.layout.myinfo, container, false);
        unbinder = ButterKnife.bind(this, view);

        // The default-photo state is reset here and set again once loadProfilePicture or a crop
        // result shows a real image.
        isDefaultPhoto = true;
        if (SipManager.getInstance() != null) {
            halfPriceService = SipManager.getInstance().getHalfPriceService();
        }
        new StringBuilder("Common.getInstance().isProfilePicDeleted() :: ").append(Common.getInstance().isProfilePicDeleted());
        new StringBuilder("exists :: ").append(NCEFileUtility.getProfilePhotoFile().exists());
        new StringBuilder("length :: ").append(NCEFileUtility.getProfilePhotoFile().length());
        // The add-photo hint is hidden only when a non-empty stored profile photo exists and
        // Common does not record it as deleted.
        if (!Common.getInstance().isProfilePicDeleted() && NCEFileUtility.getProfilePhotoFile().exists() && NCEFileUtility.getProfilePhotoFile().length() >= 1) {
            text_add_photo.setVisibility(View.GONE);
        } else {
            text_add_photo.setVisibility(View.VISIBLE);
        }
        // Reuses the MyInfoEdit singleton when one exists, so every field tap goes to the same
        // dialog.
        editFragment = MyInfoEdit.getInstance() != null ? MyInfoEdit.getInstance() : new MyInfoEdit();

        // Top-up modes 1 and 2 mean the page was opened to collect required info before a top-up,
        // and the prompt dialogs are built only then.
        if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager != null) {
            if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode == 1 ||
                    HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode == 2) {

                isFromTopUp = true;
                String message = StringUtils.getString(R.string.update_info_message);
                String title = StringUtils.getString(R.string.important_message);
                popUpDialog = new PopUpDialog(HalfPriceAndroidClientActivity.getInstance(), message, HalfPriceAndroidClientActivity.getInstance().moreManager, title);

                materialDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
                materialDialog.setListenerCode(0);
                materialDialog.positiveText = (StringUtils.getString(R.string.str_ok).toUpperCase());
                materialDialog.setTitle(title);
                materialDialog.setMessage(message);
            }
        }

        // Names from Common are shown only when they are not empty and not the literal strings
        // null or (null).
        if (Common.getInstance().getMyInfo() != null) {
            if (!TextUtils.isEmpty(Common.getInstance().getMyInfo().getmFname()) && !Common.getInstance().getMyInfo().getmFname().equals("null") && !Common.getInstance().getMyInfo().getmFname().equals("(null)")) {
                this.text_fname.getTextSize();
                // The formatted name is stored in FNAME before stripping, so preferences keep
                // characters that invalidNameRegex removes from the display.
                text_fname.setText(ContactManager.formatName(Common.getInstance().getMyInfo().getmFname()));
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString2("FNAME", text_fname.getText().toString());

                String fname = text_fname.getText().toString().replaceAll(invalidNameRegex, "");
                text_fname.setText(fname);

            } else {
                // A missing name in top-up flow gets an opaque red label with a leading asterisk.
                // Otherwise the label goes back to black with its plain text.
                if (isFromTopUp && (firstName == null || firstName.equals(""))) {
                    firstNameLabel.setTextColor(0xFFFF0000);
                    firstNameLabel.setText("*" + firstNameLabel.getText().toString());

                } else {
                    firstNameLabel.setTextColor(0xFF000000);
                    firstNameLabel.setText(StringUtils.getString(R.string.first_name));
                }
            }

            if (!TextUtils.isEmpty(Common.getInstance().getMyInfo().getmLname()) && !Common.getInstance().getMyInfo().getmLname().equals("null") && !Common.getInstance().getMyInfo().getmLname().equals("(null)")) {
                this.text_lname.getTextSize();
                text_lname.setText(ContactManager.formatName(Common.getInstance().getMyInfo().getmLname()));
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString2("LNAME", text_lname.getText().toString());
                String lname = text_lname.getText().toString().replaceAll(invalidNameRegex, "");
                text_lname.setText(lname);
            } else {
                if (isFromTopUp && (lastName == null || lastName.equals(""))) {
                    lastNameLabel.setTextColor(0xFFFF0000);
                    lastNameLabel.setText("*" + lastNameLabel.getText().toString());
                } else {
                    lastNameLabel.setTextColor(0xFF000000);
                    lastNameLabel.setText(StringUtils.getString(R.string.last_name));
                }
            }

            // With no email in Common, the EMAIL preference is shown, defaulting to the device
            // account email or an empty string.
            if (Common.getInstance().getMyInfo() == null || TextUtils.isEmpty(Common.getInstance().getMyInfo().getmEmail())) {
                HalfPriceAndroidClientActivity.getInstance();
                String emailAdd = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail() == null ? "" : AccountsUtils.getAccountEmail());
                text_email.setText(emailAdd);
                new StringBuilder("email :: ").append(TextUtils.isEmpty(emailAdd) || emailAdd.equals("null"));
                new StringBuilder("isFromTopUp :: ").append(isFromTopUp);
                // A missing email is marked like the names: red with an asterisk, only in top-up
                // flow.
                if ((TextUtils.isEmpty(emailAdd) || emailAdd.equals("null")) && isFromTopUp) {
                    emailLabel.setTextColor(0xFFFF0000);
                    emailLabel.setText("*" + emailLabel.getText().toString());
                } else {
                    emailLabel.setTextColor(0xFF000000);
                    emailLabel.setText(StringUtils.getString(R.string.email_lbl));
                }
            } else {
                text_email.setText(Common.getInstance().getMyInfo().getmEmail());
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString2("EMAIL", text_email.getText().toString());
            }

            // Expiry is shown and stored only when it is present and not the literal null.
            if (Common.getInstance().getMyInfo().getmExpiry() != null && !Common.getInstance().getMyInfo().getmExpiry().equals("null")) {
                text_expiration.setText(Common.getInstance().getMyInfo().getmExpiry());
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString2("EXPIRATION", text_expiration.getText().toString());
            }

        } else {
            // No info in Common yet, so only the email is filled. It prefers the stored preference
            // unless that holds null or (null), then the account email, then an empty string.
            HalfPriceAndroidClientActivity.getInstance();
            String emailAdd = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail() == null ? "" : AccountsUtils.getAccountEmail());
            text_email.setText(emailAdd == null || emailAdd.equals("(null)") || emailAdd.equals("null") ? AccountsUtils.getAccountEmail() == null ? "" : AccountsUtils.getAccountEmail() : emailAdd);

        }

        // Listeners are attached after the fields are filled. The managers are created last, and
        // onResume relies on fabButtonManager.
        setupClickListeners();
        fabButtonManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        avatarManager = new AvatarManager();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new StringBuilder("isFromSave :: ").append(isFromSave);
        // After a save, the info is not refreshed from MoreManager again.
        if (!isFromSave) {
            HalfPriceAndroidClientActivity.getInstance().moreManager.refreshMyInfo();
        }
        // Stores the country name for the current code, then finds its index in
        // R.array.countries_id. With no match, COUNTRY_POS is not written and defaultCountryPos
        // keeps its old value.
        String currentCountry = Utils.getCountryName(Common.getInstance().getCountryCode());
        HalfPriceAndroidClientActivity.getInstance();
        Prefs.putString2("COUNTRY", currentCountry);

        String countries[] = HalfPriceAndroidClientActivity.getInstance().getResources().getStringArray(R.array.countries_id);
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].equals(currentCountry)) {
                defaultCountryPos = i;
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putInt2("COUNTRY_POS", defaultCountryPos);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        fabButtonManager.hideFabNow();
        Drawable icDefaultProfile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            icDefaultProfile = getContext().getResources().getDrawable(R.drawable.ic_default_profile, getContext().getTheme());
        } else
            icDefaultProfile = getContext().getResources().getDrawable(R.drawable.ic_default_profile);
        // The hint follows whether profilePic still shows the default drawable, compared by
        // constant state rather than by object.
        if (profilePic.getDrawable().getConstantState() == icDefaultProfile.getConstantState()) {
            text_add_photo.setVisibility(View.VISIBLE);
        } else {
            text_add_photo.setVisibility(View.GONE);
        }
        // This second check sets the final visibility; it hides the hint with INVISIBLE, so the
        // hint keeps its space.
        if (profilePic.getDrawable().getConstantState() == getResources().getDrawable(R.drawable.ic_default_profile).getConstantState()) {
            text_add_photo.setVisibility(View.VISIBLE);
        } else {
            text_add_photo.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Handles the three photo requests this fragment starts: 1 from launchMediaChooser, 3 from
     * launchCamera, and 2 from beginCrop, where the other two end up.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        new StringBuilder("onActivityResult:: requestCode:: ").append(requestCode).append(", resultCode:: ").append(resultCode).append(", data:: ").append(data);

        // Only a crop that was not cancelled counts as an unsaved change, but any result marks the
        // photo as changed for loadProfilePicture.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == 2) {
            hasPendingChanges = true;
        }
        isPhotoChanged = true;

        if (requestCode == 1) {
            BitmapUtils.pickerOpened = false;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A picked Uri that resolves to no path is ignored without a message.
                    // Otherwise the flags switch to a new pick and cropping starts.
                    if (Utils.getPath(data.getData()) != null) {

                        isPickingPhoto = true;
                        isPhotoDeletePending = false;
                        Common.getInstance().setProfilePicPending(false);
                        beginCrop(data.getData());
                    }
                } else {
                    isPhotoDeletePending = false;
                    isPickingPhoto = false;
                    SnackBarManager.showText(HalfPriceAndroidClientActivity.getInstance().contentFrame, "Error choosing photo\u2026");
                }
            } else {
                // A cancelled pick restores the previous photo in the view.
                isPhotoDeletePending = false;
                isPickingPhoto = false;
                loadPhotoFallback();
            }
        } else if (requestCode == 2) {

            new StringBuilder("handleCrop:: result:: ").append(data);

            // Whatever the crop outcome, Common's pending flag is cleared and the picker is marked
            // closed.
            Common.getInstance().setProfilePicPending(false);
            BitmapUtils.pickerOpened = false;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    text_add_photo.setVisibility(View.GONE);

                    // The image at the crop output Uri is decoded through
                    // BitmapUtils.prepareImage, whose first array element is the bitmap. A null
                    // result leaves profilePic empty.
                    final Uri output = Crop.getOutput(data);
                    Object[] photoBitmap = BitmapUtils.prepareImage(output.getPath(), -1, null, false, 500, null);
                    Bitmap pic = photoBitmap != null ? (Bitmap) photoBitmap[0] : null;
                    new StringBuilder("pic :: ").append(pic);

                    isDefaultPhoto = false;
                    profilePic.setImageBitmap(pic);
                    new StringBuilder("handleCrop:: output:: ").append(output);

                } else {
                    // An OK result without data is treated as a crop error: the previous photo
                    // returns and an error notice is shown.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    isPhotoDeletePending = false;
                    isPickingPhoto = false;
                    loadPhotoFallback();
                    SnackBarManager.showText(HalfPriceAndroidClientActivity.getInstance().contentFrame, Utils.getString(VoopeeApplication.getAppContext(), R.string.str_error));
                }

            } else {
                if (progressDialog != null)
                    progressDialog.dismiss();
                isPhotoDeletePending = false;
                isPickingPhoto = false;
                loadPhotoFallback();
            }
        } else if (requestCode == 3) {
            BitmapUtils.pickerOpened = false;
            if (resultCode == Activity.RESULT_OK) {

                Common.getInstance().setProfilePicPending(false);
                isPhotoDeletePending = false;
                isPickingPhoto = true;
                // The camera wrote its image to the Uri given in launchCamera, and it is read back
                // here through the content resolver.
                Uri source = NCEFileUtility.getCameraOutputUri();

                Bitmap bitmap;
                try {

                    //Handle orientation
                    Context context = HalfPriceAndroidClientActivity.getInstance();
                    // Two-pass decode. The first pass reads only the dimensions and
                    // calculateInSampleSize turns them into a sample size. The second pass decodes
                    // the scaled bitmap from a newly opened stream, because the first stream is
                    // already consumed.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream input = context.getContentResolver().openInputStream(source);
                    BitmapFactory.decodeStream(input, null, options);

                    input.close();
                    options.inSampleSize = calculateInSampleSize(options);
                    options.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(source), null, options);

                    InputStream source2 = context.getContentResolver().openInputStream(source);
                    // The stream constructor of ExifInterface exists only from API 24, so older
                    // devices read the tags from the Uri's path instead.
                    ExifInterface exif = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? new ExifInterface(source2) : new ExifInterface(source.getPath());
                    // A missing orientation tag counts as normal and leaves the bitmap unrotated.
                    // Only 90, 180 and 270 are corrected; other values, such as mirrored ones,
                    // leave the bitmap as it is.
                    int orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            bitmap = rotateBitmap(bitmap, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            bitmap = rotateBitmap(bitmap, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            bitmap = rotateBitmap(bitmap, 270);
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    bitmap = null;
                }
                // The corrected bitmap is written as PNG at quality 100 to a new private file, and
                // cropping starts from that file. If the file cannot be created, the crop uses the
                // camera Uri as it is.
                File destination = createImageFile(HalfPriceAndroidClientActivity.getInstance());
                if (destination != null) {
                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(destination);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    source = Uri.fromFile(destination);
                }

                beginCrop(source);
            } else {
                // A cancelled capture restores the previous photo.
                isPhotoDeletePending = false;
                isPickingPhoto = false;
                loadPhotoFallback();
            }

        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these lets the next instance start outside top-up flow with no photo change;
        // the activity's result is also set to cancelled.
        isPhotoChanged = false;
        isFromTopUp = false;
        HalfPriceAndroidClientActivity.getInstance().setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Creates a uniquely named empty file under the private .localstorage.documents directory plus
     * Constants.tempPhotosDir. The name is JPEG_ plus a seconds-resolution stamp, and
     * createTempFile adds a random part, so two calls in the same second still differ. Returns
     * null when creation fails.
     */
    private static File createImageFile(Context context) {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File image = null;
        String path = context.getDir(".localstorage.documents", Context.MODE_PRIVATE).getAbsolutePath();
        File file = new File(path + Constants.tempPhotosDir);

        // mkdirs also creates the parents. Its result is not checked, so a failure shows up as the
        // IOException below.
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    file.getAbsoluteFile()
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Wires the first name, last name and email rows to indexes 0, 1 and 2 of setTapListener.
     */
    public void setupClickListeners() {

        setTapListener(tapFName, 0);
        setTapListener(tapLName, 1);
        setTapListener(tapEmail, 2);

    }

    /**
     * Sends the stored mandatory data to the server and mirrors it into Common. It runs when there
     * is no info yet or when either name field holds text after trimming; otherwise, with info
     * present and both names blank, it cancels editing. Values come from preferences, so callers
     * write their edits there first, as onClickSaveInfo and ProfileSaveRunnable do.
     */
    public void saveInfo() {
        MyInfo Info = Common.getInstance().getMyInfo();
        if (Info == null || !TextUtils.isEmpty(text_lname.getText().toString().trim()) ||
                !TextUtils.isEmpty(text_fname.getText().toString().trim())) {

            HalfPriceAndroidClientActivity.getInstance();
            String fname = Prefs.getString2("FNAME", null);
            HalfPriceAndroidClientActivity.getInstance();
            String lname = Prefs.getString2("LNAME", null);
            HalfPriceAndroidClientActivity.getInstance();
            String emailAdd = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail());
            HalfPriceAndroidClientActivity.getInstance();
            String country = Prefs.getString2("COUNTRY", "");
            // Only first name, last name, email and country are filled; the other slots of the
            // model are sent as empty strings.
            mandatoryData = new MandatoryDataModel(fname, lname, emailAdd, "", "", "",
                    "", "", "", "", country);

            HalfPriceService.sendMandatoryData(mandatoryData);
            MyInfo myInfo = new MyInfo();
            myInfo.setmFname(mandatoryData.firstName);
            myInfo.setmLname(mandatoryData.lastName);
            myInfo.setmEmail(mandatoryData.email);

            // Common gets a fresh MyInfo holding only names and email, so an expiry kept in the
            // previous record is not carried over.
            Common.getInstance().setMyInfo(myInfo);

            // A deletion recorded in Common makes the bottom sheet offer the default-photo menu
            // again.
            if (Common.getInstance().isProfilePicDeleted())
                isDefaultPhoto = true;

            // The activity then reloads its own profile picture and name display from the new
            // state.
            HalfPriceAndroidClientActivity.getInstance().loadProfilePicture();
            HalfPriceAndroidClientActivity.getInstance().updateNameDisplay();

            // Runs for 15 seconds with 1 second ticks. Unless cancelSaveTimeout stops it first, it
            // ends by showing the save-failed notice.
            timeoutTimer = new CountDownTimer(15000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    new StringBuilder("myinfo onTick :: ").append(millisUntilFinished / 1000);

                }

                @Override
                public void onFinish() {
                    cancelSaveTimeout();
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame
                            , R.string.info_save_failed);
                }
            };
            timeoutTimer.start();
        } else {
            new StringBuilder("myInfoFname").append(text_fname.getText().toString()).append(" :").append(Info.getmFname());
            new StringBuilder("myInfoLname").append(text_lname.getText().toString()).append(" :").append(Info.getmLname());
            new StringBuilder("myInfoLname").append(text_email.getText().toString()).append(" :").append(Info.getmEmail());
            cancelEditing();
        }


    }

    /**
     * Can be called more than once: the timer reference is cleared after cancelling, and each step
     * checks for null.
     */
    public void cancelSaveTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;

        }
        if (waitDialog != null)
            waitDialog.dismiss();
    }

    /**
     * Drops unsaved edits. It cancels MoreManager's timer, reports cancelled changes if there are
     * any, and restores the activity's name and photo and this page's fields from preferences. It
     * then returns to top-up when the page was opened from there, goes back to More, and clears
     * the photo and top-up state.
     */
    public void cancelEditing() {
        isFromSave = false;
        if (MoreManager.getTimeoutTimer() != null)

            MoreManager.getTimeoutTimer().cancel();

        if (hasPendingChanges) {
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.changes_canceled);
            hasPendingChanges = false;

        }
        MyInfoEdit.saved = false;
        pendingUpdates = 0;
        HalfPriceAndroidClientActivity.getInstance().updateNameDisplay();
        HalfPriceAndroidClientActivity.getInstance().loadProfilePicture();
        reloadFieldsFromPrefs();

        // Top-up mode 1 returns to the top-up page; mode 2 returns to its options, which are told
        // that the return came from here.
        if (isFromTopUp && HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager != null) {
            if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode == 1) {
                HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.returnToTopUp();
            } else if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode == 2) {
                HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.returnToTopUpOptions();
                HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpOptions.fromMyInfo = true;
            }
            HalfPriceAndroidClientActivity.getInstance().showCurrentPage();
        }
        // backToMore runs in every case, after any top-up return.
        HalfPriceAndroidClientActivity.getInstance().moreManager.backToMore();

        isPickingPhoto = false;
        isPhotoDeletePending = false;
        isFromTopUp = false;
        // topUpMode is reset to 0 last, so the mode checks above still see the old value.
        if (HalfPriceAndroidClientActivity.getInstance() == null || HalfPriceAndroidClientActivity.getInstance().moreManager == null || HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager == null)
            return;
        HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode = 0;
    }

    /** Closes the page as back does: its edits are dropped and the More menu shows again. */
    public void close() {
        cancelEditing();
    }


    /**
     * Static so that ProfileSaveRunnable can call it. A delete uploads no file, with the delete
     * flag set. Otherwise the temp photo file is uploaded only when it exists and is non-empty,
     * after the photo timeout is scheduled; an empty or missing file does nothing.
     */
    public static void syncProfilePhoto(boolean isDelete) {
        if (isDelete) {
            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.deleting_photo_notif);
            SipManager.getInstance().getHalfPriceService().uploadPhoto(null, true, null, null);
        } else {
            File profilePhotoBig = NCEFileUtility.getTempFile();
            if (profilePhotoBig.exists() && profilePhotoBig.length() > 0) {
                NCETimers.getInstance().schedulePhotoTimeout();
                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, R.string.photo_update);
                SipManager.getInstance().getHalfPriceService().saveFile(profilePhotoBig, null);
            }
        }


    }

    // Reload the controls, preferring pending edits over the saved values
    public void refreshProfileViews() {

        // Starts the photo load first; that load may finish on a background thread after the text
        // fields below are set.
        loadProfilePicture();

        // Both numbers get a plus prefix before being formatted for display.
        String myNumber = String.valueOf(Common.getInstance().getMyNumber());
        String mySimNumber = String.valueOf(Common.getInstance().getSimNumber());
        String formattedNumber = Constants.withPlusPrefix(myNumber);
        String formattedSimNumber = Constants.withPlusPrefix(mySimNumber);
        text_number.setText(PhoneUtils.formatNumber(formattedNumber));
        text_simNumber.setText(PhoneUtils.formatNumber(formattedSimNumber));
        String fnameValue;
        if (this.firstName != null) {
            fnameValue = this.firstName;
        } else {
            HalfPriceAndroidClientActivity.getInstance();
            fnameValue = Prefs.getString2("FNAME", "");
        }
        this.text_fname.getTextSize();
        // Names are formatted first and then stripped with invalidNameRegex, so the display holds
        // only ASCII letters and spaces.
        text_fname.setText(ContactManager.formatName(fnameValue));
        String fname = text_fname.getText().toString().replaceAll(invalidNameRegex, "");
        text_fname.setText(fname);

        String lnameValue;
        if (this.lastName != null) {
            lnameValue = this.lastName;
        } else {
            HalfPriceAndroidClientActivity.getInstance();
            lnameValue = Prefs.getString2("LNAME", "");
        }
        this.text_lname.getTextSize();
        text_lname.setText(ContactManager.formatName(lnameValue));
        String lname = text_lname.getText().toString().replaceAll(invalidNameRegex, "");
        text_lname.setText(lname);

        HalfPriceAndroidClientActivity.getInstance();
        String emailAdd = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail() == null ? "" : AccountsUtils.getAccountEmail());
        // Email priority: the in-memory edit, then the EMAIL preference unless it holds null or
        // (null), then the account email, then an empty string.
        text_email.setText(this.email != null ? this.email : emailAdd == null || emailAdd.equals("(null)") || emailAdd.equals("null") ? AccountsUtils.getAccountEmail() == null ? "" : AccountsUtils.getAccountEmail() : emailAdd);

        HalfPriceAndroidClientActivity.getInstance();
        text_country.setText(Prefs.getString2("COUNTRY", ""));
        HalfPriceAndroidClientActivity.getInstance();
        // The country position falls back to the one found in onActivityCreated.
        selectedCountryPos = Prefs.getInt2("COUNTRY_POS", defaultCountryPos);
        HalfPriceAndroidClientActivity.getInstance();
        // The expiry rows are hidden entirely when no EXPIRATION preference is stored.
        if ("".equals(Prefs.getString2("EXPIRATION", ""))) {

            expirationLayout.setVisibility(View.GONE);

            expiryInfoLayout.setVisibility(View.GONE);

        } else {

            expirationLayout.setVisibility(View.VISIBLE);

            expiryInfoLayout.setVisibility(View.VISIBLE);

            text_expiration.setText(formatExpiryDate());
        }
    }

    /**
     * Shows the best available photo. That is the default image when Common records a deletion and
     * no new photo arrived; otherwise the non-empty temp file, decoded off the UI thread;
     * otherwise whatever loadPhotoFallback finds. Exceptions are printed and swallowed, leaving
     * the current image.
     */
    public void loadProfilePicture() {

        try {
            // Interrupts any earlier loader and drops its reference before deciding what to load.
            if (photoLoadThread != null) {
                photoLoadThread.interrupt();
            }
            photoLoadThread = null;

            if (Common.getInstance().isProfilePicDeleted() && !isPhotoChanged) {
                profilePic.setImageResource(R.drawable.ic_default_profile);
                isDefaultPhoto = true;
            } else {
                final File cachedFile = NCEFileUtility.getTempFile();
                if (cachedFile.exists() && cachedFile.length() > 0) {
                    photoLoadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The avatar cache key is the path text after its last underscore, or
                            // the whole path if there is none, so /files/pic_big.png gives
                            // big.png. On a cache miss the file is decoded directly.
                            profileBitmap = VoopeeApplication.avatarFetcher.getBitmap(cachedFile.getAbsolutePath().contains("_") ? cachedFile.getAbsolutePath().substring(cachedFile.getAbsolutePath().lastIndexOf("_") + 1) : cachedFile.getAbsolutePath());
                            if (profileBitmap == null)
                                profileBitmap = BitmapUtils.decodeFileIfExists(cachedFile.getAbsolutePath());

                            // The bitmap is shown on the UI thread, which also clears Common's
                            // info-update pending flag. A failed decode falls back on this loader
                            // thread.
                            if (profileBitmap != null) {
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(
                                        new Runnable() {

                                            @Override
                                            public void run() {
                                                if (profilePic != null) {
                                                    Common.getInstance().setInfoUpdatePending(false);

                                                    profilePic.setImageBitmap(profileBitmap);
                                                    isDefaultPhoto = false;
                                                }
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                            }

                                        });
                            } else {
                                loadPhotoFallback();
                            }
                        }
                    });
                    photoLoadThread.start();

                } else {
                    loadPhotoFallback();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can run on the loader thread, so view changes are posted to the UI thread; the stored
     * profile photo itself is decoded on the calling thread. A non-empty temp file takes
     * precedence and goes back through loadProfilePicture, except on a loader thread, which
     * comes here because the temp file could not be decoded.
     */
    private void loadPhotoFallback() {

        // A recorded deletion shows the default image.
        if (Common.getInstance().isProfilePicDeleted()) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (profilePic != null) {
                                isDefaultPhoto = true;
                                profilePic.setImageResource(R.drawable.ic_default_profile);
                            }
                        }
                    });

        } else {
            File cachedFile = NCEFileUtility.getTempFile();
            File photoFile = NCEFileUtility.getProfilePhotoFile();
            if (cachedFile.exists() && cachedFile.length() > 0 && Looper.myLooper() == Looper.getMainLooper()) {
                loadProfilePicture();
            } else {


                // With no stored photo file, nothing changes and progressDialog is left as it is.
                if (photoFile.exists() && photoFile.length() > 0) {

                    // Uses the same cache key rule as loadProfilePicture.
                    profileBitmap = VoopeeApplication.avatarFetcher.getBitmap(photoFile.getAbsolutePath().contains("_") ? photoFile.getAbsolutePath().substring(photoFile.getAbsolutePath().lastIndexOf("_") + 1) : photoFile.getAbsolutePath());
                    if (profileBitmap == null)
                        profileBitmap = BitmapUtils.decodeFileIfExists(photoFile.getAbsolutePath());

                    if (profileBitmap != null) {

                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        if (profilePic != null) {
                                            isDefaultPhoto = false;
                                            profilePic.setImageBitmap(profileBitmap);
                                        }
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }

                                });
                    } else {
                        // A stored photo that cannot be decoded is replaced by the default image.
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                if (profilePic != null) {
                                    isDefaultPhoto = true;
                                    profilePic.setImageResource(R.drawable.ic_default_profile);
                                }
                            }

                        });
                    }
                }
            }
        }
    }

    /**
     * Stores server details in preferences and in Common. Only arrays of exactly five entries are
     * used: entries 0, 1, 2 and 4 go to FNAME, LNAME, EMAIL and EXPIRATION, and any other length
     * changes nothing.
     */
    public static void saveInfoLocally(String[] details) {
        new StringBuilder("saveInfoLocally >> ").append(Arrays.toString(details));

        if (details.length == 5) {
            HalfPriceAndroidClientActivity.getInstance();
            // Names pass through StringUtils.nonNull before storing. An empty email leaves the
            // stored email unchanged, while the expiry is stored as given.
            Prefs.putString2("FNAME", StringUtils.nonNull("", details[0]));
            HalfPriceAndroidClientActivity.getInstance();
            Prefs.putString2("LNAME", StringUtils.nonNull("", details[1]));
            if (!TextUtils.isEmpty(details[2])) {
                HalfPriceAndroidClientActivity.getInstance();
                Prefs.putString2("EMAIL", details[2]);
            }
            HalfPriceAndroidClientActivity.getInstance();
            Prefs.putString2("EXPIRATION", details[4]);
            HalfPriceAndroidClientActivity.getInstance();
            // INFO_SYNCED is set whenever a five-entry array arrives.
            Prefs.putBoolean2("INFO_SYNCED", true);
            MyInfo myInfo = new MyInfo();

            // The MyInfo object skips empty and literal null values, and it replaces Common's
            // record only when both names are non-empty.
            if (details[0] != null && !details[0].equals("") && !details[0].equals("null"))
                myInfo.setmFname(details[0]);
            if (details[1] != null && !details[1].equals("") && !details[1].equals("null"))
                myInfo.setmLname(details[1]);
            if (details[2] != null && !details[2].equals("") && !details[2].equals("null"))
                myInfo.setmEmail(details[2]);
            if (details[4] != null && !details[4].equals("") && !details[4].equals("null"))
                myInfo.setmExpiry(details[4]);

            if (!TextUtils.isEmpty(details[0]) && !TextUtils.isEmpty(details[1]))
                Common.getInstance().setMyInfo(myInfo);
        }
    }

    /**
     * Unlike refreshProfileViews, reads every field from preferences and ignores in-memory edits,
     * and it shows the stored names stripped but not formatted. cancelEditing uses it to discard
     * edits.
     */
    public void reloadFieldsFromPrefs() {
        loadProfilePicture();

        String myNumber = String.valueOf(Common.getInstance().getMyNumber());
        String mySimNumber = String.valueOf(Common.getInstance().getSimNumber());
        String formattedNumber = Constants.withPlusPrefix(myNumber);
        String formattedSimNumber = Constants.withPlusPrefix(mySimNumber);
        text_number.setText(PhoneUtils.formatNumber(formattedNumber));
        text_simNumber.setText(PhoneUtils.formatNumber(formattedSimNumber));


        HalfPriceAndroidClientActivity.getInstance();
        text_fname.setText(Prefs.getString2("FNAME", ""));
        String fname = text_fname.getText().toString().replaceAll(invalidNameRegex, "");
        text_fname.setText(fname);

        HalfPriceAndroidClientActivity.getInstance();
        text_lname.setText(Prefs.getString2("LNAME", ""));
        String lname = text_lname.getText().toString().replaceAll(invalidNameRegex, "");
        text_lname.setText(lname);

        HalfPriceAndroidClientActivity.getInstance();
        String emailAdd = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail() == null ? "" : AccountsUtils.getAccountEmail());
        text_email.setText(emailAdd == null || emailAdd.equals("(null)") || emailAdd.equals("null") ? AccountsUtils.getAccountEmail() == null ? "" : AccountsUtils.getAccountEmail() : emailAdd);

        HalfPriceAndroidClientActivity.getInstance();
        text_country.setText(Prefs.getString2("COUNTRY", ""));
        HalfPriceAndroidClientActivity.getInstance();
        if ("".equals(Prefs.getString2("EXPIRATION", ""))) {
            expirationLayout.setVisibility(View.GONE);
            expiryInfoLayout.setVisibility(View.GONE);
        } else {
            expirationLayout.setVisibility(View.VISIBLE);
            expiryInfoLayout.setVisibility(View.VISIBLE);
            text_expiration.setText(formatExpiryDate());
        }

        HalfPriceAndroidClientActivity.getInstance();
        selectedCountryPos = Prefs.getInt2("COUNTRY_POS", defaultCountryPos);

    }

    /**
     * Attaches a click handler for one row. Indexes 0 to 2 open the shared edit dialog for first
     * name, last name or email; 3 opens the country picker at selectedCountryPos; 4 and 5 open
     * MoreManager's edit screen with a new MyInfoEdit.
     */
    public void setTapListener(LinearLayout myLayout, final int index) {
        myLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps within 1000 ms of the last accepted one are ignored. elapsedRealtime is
                // used, so wall clock changes do not matter. With an accepted tap at 5000, a tap
                // at 5600 is dropped and one at 6100 is accepted.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                switch (index) {
                    case 0:
                        // isAdded keeps the shared dialog from being shown twice, and
                        // setCancelable(false) stops back presses and outside touches from
                        // dismissing it.
                        if (editFragment != null && !editFragment.isAdded()) {
                            editFragment.setCancelable(false);
                            editFragment.setFieldValue(text_fname.getText().toString(), StringUtils.getString(R.string.first_name));
                            editFragment.show(getChildFragmentManager(), "edit-info");
                        }
                        break;

                    case 1:
                        if (editFragment != null && !editFragment.isAdded()) {
                            editFragment.setCancelable(false);
                            editFragment.setFieldValue(text_lname.getText().toString(), StringUtils.getString(R.string.last_name));
                            editFragment.show(getChildFragmentManager(), "edit-info");
                        }
                        break;
                    case 2:
                        if (editFragment != null && !editFragment.isAdded()) {
                            editFragment.setCancelable(false);
                            editFragment.setFieldValue(text_email.getText().toString(), getContext().getString(R.string.email_lbl));
                            editFragment.show(getChildFragmentManager(), "edit-info");
                        }

                        break;
                    case 3:
                        new MyInfoSelectCountryDialog(HalfPriceAndroidClientActivity.getInstance(), MyInfoFragment.this, selectedCountryPos).show();
                        break;

                    case 4:
                        HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoEdit = new MyInfoEdit();
                        HalfPriceAndroidClientActivity.getInstance().moreManager.showEditMyInfo();
                        break;

                    case 5:
                        HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoEdit = new MyInfoEdit();
                        HalfPriceAndroidClientActivity.getInstance().moreManager.showEditMyInfo();
                        break;

                }
            }
        });
    }

    /**
     * Turns the stored EXPIRATION into day, short month name and year in the default locale.
     * Dashes become slashes first, so both separators parse as dd/MM/yyyy. When parsing fails the
     * slash form is returned unchanged, and an empty preference gives an empty string.
     */
    private static String formatExpiryDate() {

        HalfPriceAndroidClientActivity.getInstance();
        String expirationDate;
        if (TextUtils.isEmpty(Prefs.getString2("EXPIRATION", ""))) {
            expirationDate = "";
        } else {
            HalfPriceAndroidClientActivity.getInstance();
            expirationDate = Prefs.getString2("EXPIRATION", "");

            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try {
                if (expirationDate.contains("-")) {
                    expirationDate = expirationDate.replace("-", "/");

                }
                Date date = sdf.parse(expirationDate);
                sdf = new SimpleDateFormat("dd MMM yyyy");
                expirationDate = sdf.format(date);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return expirationDate;
    }

    /**
     * Records whether the source is a PNG from its content type, where a null type counts as not
     * PNG. It then starts a square crop into the crop output Uri, and the result comes back to
     * this fragment as request 2.
     */
    private void beginCrop(Uri source) {
        String type = VoopeeApplication.getAppContext().getContentResolver().getType(source);
        isPng = type != null && type.toLowerCase().contains("image/png");
        new StringBuilder("beginCrop:: isPNG:: ").append(isPng);
        new StringBuilder("beginCrop:: source:: ").append(source.toString());
        Crop.of(source, NCEFileUtility.getCropOutputUri()).asSquare().start(HalfPriceAndroidClientActivity.getInstance(), this, 2);
    }

    /**
     * The camera writes to the camera output Uri that onActivityResult reads for request 3;
     * cameraOpened is set after the launch.
     */
    public void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, NCEFileUtility.getCameraOutputUri());

        startActivityForResult(intent, 3);
        BitmapUtils.cameraOpened = true;
    }

    /**
     * Clears the chooser's selected bucket, then opens the picker with request 1.
     */
    public void launchMediaChooser() {
        HomeScreenMediaChooser.selectedBucket = null;
        Crop.pickImage(getActivity(), this, 1);
        BitmapUtils.pickerOpened = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After unbinding, the bound view fields are null, which the null checks in the posted UI
        // tasks rely on.
        unbinder.unbind();
    }

    // Stores the current profile photo as the temporary holder
    private static void copyProfilePhotoToHolder() {
        SmsMmsUtils.copyFile(Constants.tempPhotosDir, "temporary_holder", NCEFileUtility.getProfilePhotoFile().toString(), true);
    }
}
