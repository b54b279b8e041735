/*
 * Shows the More menu as a RecyclerView backed by a MoreAdapter, and loads the profile avatar into
 * the list's header image. The avatar loader reads the avatar file on a background thread, first
 * trying the fetcher's cache and then decoding from disk. It posts the bitmap to the UI thread
 * only while that worker is still the current loadThread. If no bitmap is found, the fallback
 * tries, in order, a VoIP drawable, a phone-book avatar by account number, a contact avatar by
 * mobile number, and then the converted avatar file. onItemClick maps menu positions to
 * MoreManager screens, the debug activity, or the exit confirmation.
 */
package ph.privivex.nce.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import ph.privivex.nce.DebugInfoActivity;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.customviews.CustomLinearLayoutManager;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.more.adapters.MoreAdapter;
import ph.privivex.nce.myconnections.ConfirmationMaterialDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.StringUtils;

public class MoreView extends OptimizedFragment implements AdapterView.OnItemClickListener {
    public MoreAdapter adapter;
    /**
     * True from onCreateView until onDestroyView.
     */
    public boolean active = true;
    /**
     * Holds the last bitmap shown from the avatar file or the converted avatar file.
     */
    Bitmap photo;
    private HalfPriceAndroidClientActivity activity;
    private RecyclerView recyclerView;
    private ImageView avatarView;
    public TextView nameText;
    public TextView numberText;
    private ToolbarManager toolbarManager;
    private String simpleName = MoreView.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. resetMenuIndex sets it back to 0.
     */
    private static int menuIndex = 0;

    public static void resetMenuIndex() {
        menuIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Taken from the activity singleton here, then replaced with getActivity() once
        // onActivityCreated runs.
        this.activity = HalfPriceAndroidClientActivity.getInstance();
        this.active = true;
        View rootView = inflater.inflate(R.layout.more_view, container, false);
        this.toolbarManager = new ToolbarManager();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.more_list);
        setUpRecyclerView();
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (HalfPriceAndroidClientActivity) this.getActivity();
        // Runs a second time after onCreateView. Each run creates a new layout manager and
        // adapter, so the adapter field always refers to the newest one.
        setUpRecyclerView();
    }

    private void setUpRecyclerView() {
        // Both objects are built with the activity singleton rather than this fragment's own
        // activity.
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(HalfPriceAndroidClientActivity.getInstance());
        adapter = new MoreAdapter(HalfPriceAndroidClientActivity.getInstance());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The current avatar worker. The UI callback compares against it by reference, so only the
     * most recently started worker's bitmap is applied.
     */
    Thread loadThread;

    public final void loadAvatar() {
        // The worker code shown does not check the interrupt flag. Stale results are dropped by
        // the loadThread comparison in the UI callback instead.
        if (loadThread != null) {
            loadThread.interrupt();
        }
        // Cleared so that paths which start no worker leave no earlier thread registered as
        // current.
        loadThread = null;
        // The avatar shows in the list's header row; with that row out of the list there is
        // nothing to load into.
        avatarView = (ImageView) recyclerView.findViewById(R.id.profilePic);
        if (avatarView == null) {
            return;
        }
        // VoIP accounts always get the fixed drawable, and no file is read.
        if (Common.getInstance() != null && Common.getInstance().isVoipAccount()) {
            this.avatarView.setBackgroundResource(0);
            this.avatarView.setImageResource(R.drawable.user_avatar_voip);
        } else {
            final File file = NCEFileUtility.getAvatarFile();
            // The avatar file must exist and be non-empty. Otherwise the fallback runs
            // synchronously on the caller's thread.
            if (file.exists() && file.length() > 0) {
                loadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Captured so the UI callback can check whether this worker is still
                        // current.
                        final Thread worker = Thread.currentThread();
                        // cached bitmaps are keyed by the part after the last underscore
                        Bitmap bitmap = VoopeeApplication.avatarFetcher.getBitmap(
                                file.getPath() != null && file.getPath().contains("_") ?
                                        file.getPath().substring(file.getPath().lastIndexOf("_") + 1) :
                                        file.getPath()
                        );
                        // On a cache miss, the file is decoded from disk on the worker thread.
                        if (bitmap == null) {
                            bitmap = BitmapUtils.decodeFileIfExists(file.getPath());
                        }
                        if (bitmap != null) {
                            final Bitmap loaded = bitmap;
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If loadAvatar has since started another worker or cleared
                                    // the field, this result is discarded.
                                    if (loadThread != worker) {
                                        return;
                                    }
                                    photo = loaded;
                                    // Common's avatar-updated flag is cleared only once a bitmap
                                    // is actually shown.
                                    Common.getInstance().setAvatarUpdated(false);
                                    avatarView.setBackgroundResource(0);
                                    avatarView.setImageBitmap(loaded);
                                }
                            });
                        } else {
                            // The fallback runs on the worker thread here, where loadThread equals
                            // the current thread. That makes the fallback skip retrying loadAvatar
                            // and avoids a restart loop.
                            loadFallbackAvatar();
                        }
                    }
                });
                loadThread.start();
            } else {
                loadFallbackAvatar();
            }
        }
    }

    private void loadFallbackAvatar() {
        // Any exception during the lookups is printed, and the avatar view is left as it was.
        try {
            if (Common.getInstance() != null && Common.getInstance().isVoipAccount()) {
                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avatarView.setImageResource(R.drawable.user_avatar_voip);
                    }
                });
            } else {
                // try the avatar file, then the phone book, then the converted avatar file
                File file2 = NCEFileUtility.getAvatarFile();
                final File file = NCEFileUtility.getConvertedAvatarFile();
                // Retries the main loader when the avatar file now exists. The thread check stops
                // a worker whose decode failed from restarting itself.
                if (file2.exists() && file2.length() > 0 && Thread.currentThread() != loadThread) {
                    loadAvatar();
                } else if (ContactManager.getInstance().avatarsByNumber
                        .get(StringUtils.normalizeNumber(Common.getInstance().getAccountNumber())) != null) {
                    // load from phone book
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fade-in is turned off on the shared fetcher, and it stays off for
                            // later loads through it.
                            VoopeeApplication.avatarFetcher.setFadeInBitmap(false);
                            VoopeeApplication.avatarFetcher.loadImage(ContactManager.getInstance().avatarsByNumber
                                    .get(StringUtils.normalizeNumber(Common.getInstance().getAccountNumber())), avatarView, true);
                        }
                    });
                } else if (ContactManager.getInstance().contactsByNumber.get(
                        StringUtils.normalizeNumber(Common.getInstance().getMobileNumber())) != null &&
                        ContactManager.getInstance().avatarsByContactId.get(ContactManager.getInstance().
                                contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getMobileNumber())).getContactId())
                                != null) {
                    //get from contact by mobile
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VoopeeApplication.avatarFetcher.setFadeInBitmap(false);
                            VoopeeApplication.avatarFetcher.loadImage(ContactManager.getInstance()
                                    .avatarsByContactId
                                    .get(ContactManager.getInstance().contactsByNumber
                                            .get(StringUtils.normalizeNumber(Common.getInstance().getMobileNumber())).getContactId()), avatarView, true);
                        }
                    });
                }
                // load from primary converted avatar file
                else if (file.exists() && file.length() > 0) {
                    photo = VoopeeApplication.avatarFetcher.getBitmap(
                            file.getPath().contains("_") ?
                                    file.getPath().substring(file.getPath().lastIndexOf("_") + 1) :
                                    file.getPath()
                    );
                    if (photo == null) {
                        photo = BitmapUtils.decodeFileIfExists(file.getPath());
                    }

                    if (photo != null) {
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                avatarView.setBackgroundResource(0);
                                avatarView.setImageBitmap(photo);
                            }
                        });
                    } else {
                        // A failed decode of the converted file shows the VoIP drawable. If no
                        // branch matches at all, the avatar view is left unchanged.
                        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                avatarView.setImageResource(R.drawable.user_avatar_voip);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared when the view hierarchy is torn down, while the fragment instance itself may
        // live on.
        this.active = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, long id) {
        // Positions 1 and 2, and any position above 17, have no case, so clicks on them do
        // nothing.
        switch (position) {
            case 0: // My Info
                HalfPriceAndroidClientActivity.getInstance().moreManager.showMyInfo();
                break;
            case 3: // Check Balance
                HalfPriceAndroidClientActivity.getInstance().moreManager.checkBalance();
                break;
            case 4: //Minimize my bill
                HalfPriceAndroidClientActivity.getInstance().moreManager.showMinimize();
                break;
            case 5: // Greetings and Voicemail
                HalfPriceAndroidClientActivity.getInstance().moreManager.showGreetingsVoicemail();
                break;
            case 6: // My Usage
                HalfPriceAndroidClientActivity.getInstance().moreManager.showUsage(null);
                break;
            case 7: // Stop this person
                HalfPriceAndroidClientActivity.getInstance().moreManager.showStopThisPerson();
                break;
            case 8: // Call Forwarding
                HalfPriceAndroidClientActivity.getInstance().moreManager.showCallForwarding();
                break;
            case 9: // Design
                HalfPriceAndroidClientActivity.getInstance().moreManager.showDesign();
                break;
            case 10: // Sounds
                HalfPriceAndroidClientActivity.getInstance().moreManager.showSounds();
                break;
            case 11: // Tell My Friends
                HalfPriceAndroidClientActivity.getInstance().moreManager.showTellMyFriends();
                break;
            case 12: // General
                HalfPriceAndroidClientActivity.getInstance().moreManager.showGeneralSettings();
                break;
            case 13: // About
                // An update badge state of 0 marks the badge as shown and persists SWUpdateBadge.
                // The shortcut badge is refreshed on every About click.
                if (Common.getInstance().getUpdateBadgeState() == 0) {
                    this.activity.moreManager.setUpdateBadgeShown();
                    Prefs.putBoolean2("SWUpdateBadge", true);
                }
                MoreManager.updateShortcutBadge();
                HalfPriceAndroidClientActivity.getInstance().moreManager.showAbout();
                break;
            case 14: // Help
                HalfPriceAndroidClientActivity.getInstance().moreManager.showHelp();
                break;
            case 15: // News Events
                HalfPriceAndroidClientActivity.getInstance().moreManager.showNews();
                break;
            case 16: // Debug
                // The debug screen is started with FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(this.activity, DebugInfoActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.activity.startActivity(intent);
                break;
            case 17: // EXIT
                // Exiting is refused while the call screen is active, and the refusal message is
                // anchored on the avatar view.
                if (!CallScreenActivity.isActive) {
                    HalfPriceAndroidClientActivity.flagK = true;
                    ConfirmationMaterialDialog confirmationMaterialDialog =
                            new ConfirmationMaterialDialog(HalfPriceAndroidClientActivity
                                    .getInstance());
                    // The listener is an inner-class instance bound to this dialog.
                    confirmationMaterialDialog.listener =
                            confirmationMaterialDialog.new confirmationMaterialDialogListener();
                    confirmationMaterialDialog.positiveText =
                            "EXIT";
                    // The message is set twice. The call made last uses the text from a second
                    // dialog instance's resolveMessage.
                    confirmationMaterialDialog
                            .setMessage(VoopeeApplication.getAppContext().getString(R.string.exit_prompt))
                            .setTitle("")
                            .setMessage(
                                    new ConfirmationMaterialDialog(HalfPriceAndroidClientActivity
                                            .getInstance()).resolveMessage())
                            .show();
                } else {
                    SnackBarManager.show(avatarView, R.string.cant_perform_this_action);
                }
                break;
        }
    }
}
