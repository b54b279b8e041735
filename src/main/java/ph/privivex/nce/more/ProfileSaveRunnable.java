/*
 * Saves the profile edits shown in a MyInfoFragment's fields. After evicting the cached holder
 * photos, it either sends the edits to the server or marks them pending, then resumes a top-up
 * flow. It reads the fragment's views and package-level fields and may show a dialog, so it needs
 * the UI thread and a fragment whose views are bound. Names come from the text views and are
 * written to preferences and Common, and the fragment's saveInfo finishes the server send. The
 * photo state it acts on is MyInfoFragment's two static photo flags plus Common's pending flag,
 * and it resets each of them as the matching step completes.
 */
package ph.privivex.nce.more;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.client.service.impl.NCEUploadPhotoServiceImpl;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class ProfileSaveRunnable implements Runnable {

    /**
     * The page whose views and flags are read and updated; it is held for the life of this object.
     */
    final MyInfoFragment fragment;

    public ProfileSaveRunnable(MyInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Evict the cached profile photos
        VoopeeApplication.avatarFetcher.remove("profile_holder");
        VoopeeApplication.avatarFetcher.remove("profile_holder_thumb");
        VoopeeApplication.avatarFetcher.remove("profile_holder_big");
        // Connected and registered means save. Connected but not registered means mark pending.
        // Offline means mark pending and keep the holder photo.
        if (NetworkUtils.isConnected(HalfPriceAndroidClientActivity.getInstance())) {
            if (Utils.isRegistered(HalfPriceService.getSipState())) {

                MyInfo myInfo = new MyInfo();
                // Both names empty blocks the save: MyInfoIsEmpty is recorded and a
                // non-cancellable notice asks for the info, and saveInfo is not called.
                if (fragment.text_fname.length() == 0 && fragment.text_lname.length() == 0) {

                    Utils.putPreference(fragment.getActivity(), "MyInfoIsEmpty", true);
                    final Dialog dialog = new Dialog(HalfPriceAndroidClientActivity.getInstance());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.pop_up_try);
                    TextView title = (TextView) dialog.findViewById(R.id.title);
                    TextView textView = (TextView) dialog.findViewById(R.id.message);
                    Button ok = (Button) dialog.findViewById(R.id.ok);

                    // The OK text takes the app's theme color.
                    ok.setTextColor(HalfPriceAndroidClientActivity.getInstance().getResources().getColor(Common.getThemeColorRes()));

                    title.setText(StringUtils.getString(R.string.title_complete_info));
                    textView.setText(StringUtils.getString(R.string.info_mandatory_is_empty));

                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {

                    // A missing text view gives an empty name. Empty or literal null names are
                    // stored as empty strings in preferences and in MyInfo.
                    fragment.firstName = fragment.text_fname != null ? fragment.text_fname.getText().toString() : "";
                    fragment.lastName = fragment.text_lname != null ? fragment.text_lname.getText().toString() : "";

                    if (!TextUtils.isEmpty(fragment.firstName) && !fragment.firstName.equals("null")) {
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("FNAME", fragment.firstName);
                        myInfo.setmFname(fragment.firstName);
                    } else {
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("FNAME", "");
                        myInfo.setmFname("");
                    }

                    if (!TextUtils.isEmpty(fragment.lastName) && !fragment.lastName.equals("null")) {
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("LNAME", fragment.lastName);
                        myInfo.setmLname(fragment.lastName);
                    } else {
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("LNAME", "");
                        myInfo.setmLname("");
                    }

                    // Email is written only when the fragment holds an in-memory edit.
                    if (fragment.email != null) {
                        HalfPriceAndroidClientActivity.getInstance();
                        Prefs.putString2("EMAIL", fragment.email);
                        myInfo.setmEmail(fragment.email);
                    }

                    // Common's info is replaced when at least one name is present, whereas
                    // onClickSaveInfo needs both.
                    if (!TextUtils.isEmpty(fragment.firstName) || !TextUtils.isEmpty(fragment.lastName))
                        Common.getInstance().setMyInfo(myInfo);

                    // Photo actions in priority order: a pending delete first; then the upload of
                    // a new or pending photo, with the holder copy refreshed; otherwise only a
                    // presence republish when an uploaded photo URL exists.
                    if (MyInfoFragment.isPhotoDeletePending) {
                        MyInfoFragment.isPhotoDeletePending = false;
                        MyInfoFragment.syncProfilePhoto(true);
                    } else if (MyInfoFragment.isPickingPhoto || Common.getInstance().isProfilePicPending()) {
                        Common.getInstance().setProfilePicPending(false);
                        Common.getInstance().setProfilePicDeleted(false);

                        MyInfoFragment.syncProfilePhoto(false);
                        MyInfoFragment.isPickingPhoto = false;
                        SmsMmsUtils.copyFile(Constants.tempPhotosDir, "temporary_holder", NCEFileUtility.getProfilePhotoFile().toString(), true);

                    } else if (NCEUploadPhotoServiceImpl.getInstance().photoUrl != null) {

                        Intent ncePresenceSyncIntent = new Intent(VoopeeApplication.getAppContext(), NCEPresenceSync.class);
                        ncePresenceSyncIntent.setAction("ph.privivex.nce.ACTION_PUBLISH");
                        try {
                            // enqueueWork can throw IllegalStateException. It is only logged, and
                            // the holder copy still runs.
                            JobIntentService.enqueueWork(VoopeeApplication.getAppContext(), NCEPresenceSync.class, 2, ncePresenceSyncIntent);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        SmsMmsUtils.copyFile(Constants.tempPhotosDir, "temporary_holder", NCEFileUtility.getProfilePhotoFile().toString(), true);
                    }

                    fragment.saveInfo();
                }

            } else {
                // Not registered: a pending delete is recorded in Common and this user's cached
                // avatar is evicted. The info is marked pending in every case and a failure notice
                // is shown.
                if (MyInfoFragment.isPhotoDeletePending) {
                    Common.getInstance().setProfilePicDeleted(true);
                    Common.getInstance().setProfilePicPending(true);
                    String contactKey = StringUtils.normalizeNumber(Common.getInstance().getMyNumber());
                    if (ContactManager.getInstance() != null && ContactManager.getInstance().contactsByNumber != null
                            && ContactManager.getInstance().contactsByNumber.get(contactKey) != null && ContactManager.getInstance().contactsByNumber.get(contactKey).getContactId() != null) {
                        ContactManager.getInstance().avatarCache.remove(ContactManager.getInstance().contactsByNumber.get(contactKey).getContactId());
                    }
                    MyInfoFragment.isPhotoDeletePending = false;
                }
                Common.getInstance().setInfoUpdatePending(true);
                SnackBarManager.showText(HalfPriceAndroidClientActivity.getInstance().contentFrame, Utils.getString(VoopeeApplication.getAppContext(), R.string.info_save_failed));
            }
        } else {
            // Offline: a pending delete is recorded; otherwise the info is marked pending and the
            // holder copy is refreshed. The avatar eviction happens in both cases.
            if (MyInfoFragment.isPhotoDeletePending) {
                Common.getInstance().setProfilePicDeleted(true);
                Common.getInstance().setProfilePicPending(true);
                MyInfoFragment.isPhotoDeletePending = false;
            } else {
                Common.getInstance().setInfoUpdatePending(true);
                SmsMmsUtils.copyFile(Constants.tempPhotosDir, "temporary_holder", NCEFileUtility.getProfilePhotoFile().toString(), true);
            }
            String contactKey = StringUtils.normalizeNumber(Common.getInstance().getMyNumber());
            if (ContactManager.getInstance() != null && ContactManager.getInstance().contactsByNumber != null
                    && ContactManager.getInstance().contactsByNumber.get(contactKey) != null && ContactManager.getInstance().contactsByNumber.get(contactKey).getContactId() != null) {
                ContactManager.getInstance().avatarCache.remove(ContactManager.getInstance().contactsByNumber.get(contactKey).getContactId());
            }
            SnackBarManager.showText(HalfPriceAndroidClientActivity.getInstance().contentFrame, Utils.getString(VoopeeApplication.getAppContext(), R.string.invalid_connection_info_updates_pending));
        }

        // A top-up caller resumes after every outcome, including the empty-name dialog: mode 1
        // continues the top-up and mode 2 continues its options.
        if (fragment.isFromTopUp) {
            if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode == 1) {
                HalfPriceAndroidClientActivity.getInstance().moreManager.continueTopUp();
            } else if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.topUpMode == 2) {
                HalfPriceAndroidClientActivity.getInstance().moreManager.continueTopUpOptions();
            }
        }

        // Cleared last, so the photo branch above still saw the flag.
        MyInfoFragment.isPickingPhoto = false;

    }
}
