package ph.privivex.nce;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import ph.privivex.nce.background.ReminderPopUpDialog;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.contacts.PeopleManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.prefs.AbstractPrefsPersistStrategy;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HalfPriceAndroidClientActivity extends NCEBaseActivity implements AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, SlidingUpPanelLayout.PanelSlideListener {
    public static boolean returnToMessagesList = false;
    public static boolean isKeyboardShown = false;
    public static boolean isFromChatHeadChooser = false;
    public static boolean messageComplete = true;
    public static boolean isFromTaskEnd = false;
    public static boolean contactLoadPending = false;
    public static boolean isSharedFromGallery = false;
    public static boolean flagH = false;
    public static boolean flagG = false;
    public static boolean flagO = false;
    public static boolean isFragmentRestored = false;

    EventBus eventBus;
    /**
     * Static reference read by recordChargeType and refreshMessageState. It must be set before
     * either runs.
     */
    static HalfPriceAndroidClientActivity instance;
    public ToolbarManager toolbarManager;
    public int currentPage;

    public MessagesManager messagesManager;
    public PeopleManager peopleManager;
    public MoodsManager moodsManager;

    public static int activeCount;
    public static int activeState = 0;
    public static int previousActiveState = 0;
    public String contactNumber;
    public String contactName;
    public SlidingUpPanelLayout slidingPanel;
    public String avatarUrl;
    public String contactId;
    public Uri cameraUri;
    public String caption;
    public List<String> selectedRecipients;
    public String[] recipientArray;
    public Object pendingResult;
    public static boolean flagK = false;
    public static boolean flagE = false;
    public static boolean isSyncing = false;
    public static boolean exiting = false;
    public static boolean isBadgeShown = false;
    public static boolean isFlagY = false;
    public FrameLayout contentFrame;
    private boolean isDetailsViewLoaded;
    public String currentAddress;
    public String lastAddress;
    private boolean isCallActive;
    private String pendingMessage;
    FacebookCallback<Sharer.Result> shareCallback;
    public LinearLayout moreContainer;
    public boolean isAnchored;
    public boolean hasBanner;
    LinearLayout contactLayout;
    private SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;
    private String lastDialedNumber;


    /**
     * Routes the screen from whichever pending field is set. The order is currentAddress, then
     * contactNumber, then contactName, then avatarUrl, and the first match wins. Each handled
     * field is cleared so a later refresh does not repeat it.
     */
    private void refreshMessageState() {
        // The manager is created only once contactLayout exists. Without either, the method does
        // nothing.
        if (messagesManager == null && contactLayout != null) {
            messagesManager = new MessagesManager(contactLayout);
        }

        if (messagesManager != null) {
            if (isAnchored && !SMSDetailsView.isViewActive && messagesManager.state != 9 && messagesManager.state != 11) {
                toggleContactSheet();
            }

            if (moreContainer != null) {
                moreContainer.setVisibility(View.GONE);
            }
            // An open conversation stays as it is when currentAddress is empty or blank but not
            // null, no contact is pending, and the details view still has an address or group id.
            if (messagesManager != null && SmsMmsUtils.isCurrentConversation() && currentAddress != null && currentAddress.trim().equals("") && contactNumber == null && messagesManager.smsDetailsView != null && (messagesManager.smsDetailsView.getCurrentAddress() != null && !messagesManager.smsDetailsView.getCurrentAddress().equals("") || (messagesManager.smsDetailsView.getCurrentGroupId() != null && !TextUtils.isEmpty(messagesManager.smsDetailsView.getCurrentGroupId())))) {
                showMessagesPage();

            } else if (returnToMessagesList) {
                hidePendingBar();
                messagesManager.state = 1;
                returnToMessagesList = false;
                messagesManager.smsDetailsView.viewState = 0;
                showMessagesPage();
            } else {

                if (SmsMmsUtils.isCurrentConversation()) {
                    messagesManager.smsDetailsView.restoreComposeState();
                }
                if (TextUtils.isEmpty(currentAddress) && TextUtils.isEmpty(messagesManager.smsDetailsView.getCurrentGroupId()) && TextUtils.isEmpty(messagesManager.smsDetailsView.getCurrentAddress()) && (SmsMmsUtils.isCurrentConversation() || messagesManager.state == 9 || messagesManager.state == 10)) {

                    // One-shot skip. It is set below when a thread is opened, so the next refresh
                    // that has no address leaves that thread in place and clears the flag instead
                    // of falling back to contacts.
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
                        messagesManager.smsDetailsView.newlyOpened = true;

                    isDetailsViewLoaded = true;

                    // Dialogs from the previous thread are closed only when the address differs
                    // from lastDialedNumber. For the same address, focus goes back to the compose
                    // field instead.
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

                        if (messagesManager.smsDetailsView.getStickerDialog() != null && messagesManager.smsDetailsView.getStickerDialog().isShown()) {
                            messagesManager.smsDetailsView.getStickerDialog().dismiss();
                        }

                    } else {
                        if (messagesManager != null && messagesManager.smsDetailsView != null && messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                            messagesManager.smsDetailsView.mmsPreviewFragment.mmsComposeMessage.requestFocus();
                        }
                    }
                    if (messagesManager != null && messagesManager.recipientSelection != null && messagesManager.recipientSelection.contactsAdapter != null && messagesManager.recipientSelection.contactsAdapter.dialog != null) {
                        messagesManager.recipientSelection.contactsAdapter.dialog.dismiss();
                    }
                    if (messagesManager != null && messagesManager.smsDetailsView != null && messagesManager.smsDetailsView.mmsPreviewFragment != null && messagesManager.smsDetailsView.mmsPreviewFragment.attachDialog != null) {
                        messagesManager.smsDetailsView.mmsPreviewFragment.attachDialog.dismiss();
                    }

                    // pendingResult may be a platform Dialog or a support DialogFragment. Any
                    // other type is left alone.
                    if (pendingResult != null) {
                        if (pendingResult instanceof Dialog) {
                            Dialog dialog = (Dialog) pendingResult;
                            dialog.dismiss();
                        } else if (pendingResult instanceof DialogFragment) {
                            DialogFragment fragment = (DialogFragment) pendingResult;
                            fragment.dismiss();
                        }
                    }

                    // This text is matched literally and leads to the message list rather than to
                    // a thread.
                    if (currentAddress.equals("New messages")) {
                        messagesManager.smsDetailsView.viewState = 0;
                        hidePendingBar();
                        messagesManager.state = 1;
                        currentAddress = null;
                        showMessagesPage();
                    } else {

                        // The compose fragment is cleared before the new thread opens, so an
                        // attachment or draft from the previous thread does not carry over.
                        if (messagesManager.smsDetailsView.mmsPreviewFragment != null) {
                            if (messagesManager.smsDetailsView.mmsPreviewFragment.composeMode == 1)
                                messagesManager.smsDetailsView.mmsPreviewFragment.composeMode = 0;
                            messagesManager.smsDetailsView.mmsPreviewFragment.clearAttachment();
                            messagesManager.smsDetailsView.mmsPreviewFragment.resetCompose();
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

                        // Group addresses carry the prefix "VOOPEEGROUP:" and the rest is the
                        // group id, so "VOOPEEGROUP:42" gives "42". replace removes every
                        // occurrence of the prefix, not just the leading one.
                        if (currentAddress.startsWith("VOOPEEGROUP:")) {
                            final String groupId = currentAddress.replace("VOOPEEGROUP:", "");
                            Observable.a(SmsMmsUtils.getMessageDetails(groupId)).a(Schedulers.b()).b(new Action1<String[]>() {
                                @Override
                                public void call(String[] details) {
                                    // Reads indexes 0, 1, 3 and 9, so the details array must hold
                                    // at least ten entries. Entries 3 and 9 are joined with a NUL
                                    // character.
                                    messagesManager.updateDetails(groupId, details[1], details[0], false, details[3] + "\0" + details[9]);
                                }
                            });
                        } else
                            messagesManager.openThread(currentAddress, false);
                        showBanner();
                        messagesManager.smsDetailsView.exitSelectionMode();
                    }
                    // Cleared after handling so the next refresh does not open the thread again.
                    currentAddress = null;
                    Common.cancelNotifications();
                    Common.hideKeyboard(this);

                } else if (contactNumber != null) {

                    if (instance.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED && slidingPanel != null) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                    // In this branch contactNumber holds the media JSON built by shareFromGallery,
                    // not a phone number. A url that contains "mov" or "MOV" anywhere is rejected,
                    // and the activity finishes.
                    String url = SmsMmsUtils.getJsonValue(contactNumber, "url");
                    if (url.contains("mov") || url.contains("MOV")) {
                        SnackBarManager.show(contentFrame, StringUtils.getString(R.string.voopee_failed_to_send_mms));
                        finish();
                    } else {

                        try {
                            // If the recipient picker is already showing in state 8, its fragment
                            // is removed before it is shown again. commitAllowingStateLoss lets
                            // this run after the state is saved, accepting that the removal may be
                            // lost.
                            if (!isFinishing() && messagesManager.state == 8) {

                                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                ft.remove(messagesManager.recipientSelection);
                                ft.commitAllowingStateLoss();

                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // The shareType set here is the same value passed as the second argument
                        // to showRecipient below: 2 for media, 3 for a name, 4 for an avatar url.
                        messagesManager.recipientSelection.shareType = 2;
                        messagesManager.state = 8;
                        hideMainViews();
                        NceAppSettings.Notifications.dismissAll();
                        showMessagesPage();

                        // The caption is used once and then reset to an empty string.
                        if (!TextUtils.isEmpty(caption)) {
                            messagesManager.showRecipientWithCaption(contactNumber, 2, "", null, "", true);
                            caption = "";
                        } else
                            messagesManager.showRecipient(contactNumber, 2, "");
                        isSharedFromGallery = true;
                        contactNumber = null;
                        isCallActive = true;
                    }

                } else if (contactName != null) {

                    messagesManager.recipientSelection.shareType = 3;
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

                    messagesManager.recipientSelection.shareType = 4;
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

    /**
     * Turns cameraUri into a local path, caches a scaled bitmap or a video thumbnail for it, and
     * leaves media JSON in contactNumber for refreshMessageState. cameraUri must be non-null.
     * Unsupported input shows a toast and exits the app.
     */
    public final void shareFromGallery() {
        String pathFromGallery = "";

        if (cameraUri.toString().startsWith("content://com.google.android.gallery3d") || cameraUri.toString().startsWith("content://com.sec.android.gallery3d")) {

            String uri = cameraUri.toString();

            // Cache keys are the last path segment, so ".../media/123" is stored under "123".
            if (VoopeeApplication.bitmapCache.getBitmap(uri != null && uri.contains("/") ? uri.substring(uri.lastIndexOf("/") + 1) : uri) == null) {

                // The result holds the bitmap at index 0 and the prepared file path at index 1.
                Object[] obj = BitmapUtils.prepareImageNoBitmap(null, 0, cameraUri, false, 1280);
                VoopeeApplication.bitmapCache.putBitmap(uri != null && uri.contains("/") ? uri.substring(uri.lastIndexOf("/") + 1) : uri, (Bitmap) obj[0]);
                MessagesCache.getInstance().mediaPaths.put(cameraUri.toString(), (String) obj[1]);
            }

            // This branch passes an empty caption, unlike the general path below.
            contactNumber = SmsMmsUtils.createMediaJson("", MessagesCache.getInstance().mediaPaths.get(cameraUri.toString()), "0", "", "");

        } else {

            // For these document URIs, the path segment at the returned index is itself parsed as
            // a URI and resolved to a file.
            if (Utils.isDocumentUri(cameraUri) && String.valueOf(cameraUri).contains("com.android.chrome")) {

                int segmentIndex = Utils.getDocumentSegmentIndex(cameraUri.getPathSegments());
                pathFromGallery = Utils.resolveFilePath(this, Uri.parse(cameraUri.getPathSegments().get(segmentIndex)));

                if (pathFromGallery == null) {
                    Toast.makeText(this, StringUtils.getString(R.string.voopee_unsupported_uri), Toast.LENGTH_SHORT).show();
                    exitApp();
                    return;
                }

            } else if (Utils.isMediaUri(cameraUri)) {

                String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
                Cursor cursor = VoopeeApplication.getInstance().getContentResolver().query(cameraUri, columns, null, null, null);
                // The DATA column gives the file path. With no row, the URI's own path is used
                // instead.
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

            // Last resort when neither branch above produced a path.
            if (TextUtils.isEmpty(pathFromGallery)) {

                pathFromGallery = Utils.getFilePath(this, cameraUri);
            }

            Bitmap bmp = null;
            try {

                // An IllegalArgumentException from the lookup is logged and treated as a cache
                // miss.
                bmp = VoopeeApplication.bitmapCache.getBitmap(pathFromGallery != null && pathFromGallery.contains("/") ? pathFromGallery.substring(pathFromGallery.lastIndexOf("/") + 1) : pathFromGallery);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (bmp != null) {

                // An existing mapping is kept. The path maps to itself only when no entry exists
                // yet.
                if (MessagesCache.getInstance().mediaPaths.get(pathFromGallery) == null) {
                    MessagesCache.getInstance().mediaPaths.put(pathFromGallery, pathFromGallery);
                }
            } else {
                // Videos are accepted only as MP4 and at most 20 MB. Exactly 20 passes, since only
                // sizes above 20 are rejected.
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

                        // getFrameAtTime takes microseconds, so this asks for the frame at 1 µs.
                        // Any exception above leaves the thumbnail null, which is handled next.
                        thumbnail = mmr.getFrameAtTime(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (thumbnail == null) {
                        Toast.makeText(this, StringUtils.getString(R.string.toast_failed_to_retrieve_thumbnail), Toast.LENGTH_LONG).show();
                        exitApp();
                        return;
                    }
                    // The video path maps to the saved thumbnail file, not to itself.
                    MessagesCache.getInstance().mediaPaths.put(pathFromGallery, BitmapUtils.saveToFile(thumbnail, ""));

                } else if (!TextUtils.isEmpty(pathFromGallery) && (SmsMmsUtils.getFileExtension(pathFromGallery).equalsIgnoreCase("gif") || SmsMmsUtils.getFileExtension(pathFromGallery).equalsIgnoreCase("webp"))) {


                    // GIF and WebP files are passed through without scaling, and the path maps to
                    // itself.
                    if (MessagesCache.getInstance().mediaPaths.get(pathFromGallery) == null) {
                        MessagesCache.getInstance().mediaPaths.put(pathFromGallery, pathFromGallery);
                    }

                } else if (TextUtils.isEmpty(pathFromGallery)) {
                    // Reached only when the fallback above also returned nothing, so this repeats
                    // the same lookup.
                    pathFromGallery = Utils.getFilePath(this, cameraUri);
                    MessagesCache.getInstance().mediaPaths.put(pathFromGallery, pathFromGallery);

                } else {

                    Object[] obj = BitmapUtils.prepareImageNoBitmap(pathFromGallery, 0, null, false, 1280);

                    // When preparation returns null, no mapping is stored and the media JSON gets
                    // a null media path.
                    if (obj != null) {
                        VoopeeApplication.bitmapCache.putBitmap(pathFromGallery != null && pathFromGallery.contains("/") ? pathFromGallery.substring(pathFromGallery.lastIndexOf("/") + 1) : pathFromGallery, (Bitmap) obj[0]);
                        MessagesCache.getInstance().mediaPaths.put(pathFromGallery, (String) obj[1]);
                    }
                }
            }

            contactNumber = SmsMmsUtils.createMediaJson(caption, MessagesCache.getInstance().mediaPaths.get(pathFromGallery), "0", pathFromGallery, "");
        }
    }

    public final MessagesManager getMessagesManager() {
        return messagesManager;
    }

    public final void initPrefs(String prefsFileName) {
        preferences = getSharedPreferences(prefsFileName, 34952);
        // isFromFavoriteView is reset to false every time a prefs file is opened here. The editor
        // is kept in a field.
        prefsEditor = preferences.edit();
        prefsEditor.putBoolean("isFromFavoriteView", false);
        AbstractPrefsPersistStrategy.persist(prefsEditor);
    }

    /**
     * Needs at least three values: title, message and prefName. Fewer throw
     * ArrayIndexOutOfBoundsException. The static instance is used as the context.
     */
    public final void showReminderPopUp(String... params) {
        Intent i = new Intent(instance, ReminderPopUpDialog.class);
        i.putExtra("title", params[0]);
        i.putExtra("message", params[1]);
        i.putExtra("prefName", params[2]);
        startActivity(i);
    }

    public static void markFirstTimeDone(String fileName) {
        SharedPreferences.Editor editor = VoopeeApplication.getInstance().getSharedPreferences(fileName,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("isFirstTime", false);
        AbstractPrefsPersistStrategy.persist(editor);
    }

    /**
     * Stores the last call's charge type and duration. While IS_FIRST_TIME_CALL still reads
     * isFirstTime as true, those values are read back to decide whether to show the paid-call
     * reminder.
     */
    public static void recordChargeType(String type, int seconds) {
        SharedPreferences.Editor editor = VoopeeApplication.getInstance().getSharedPreferences("CHARGE_TYPE",
                Context.MODE_PRIVATE).edit();
        editor.putString("chargeType", type);
        editor.putInt("seconds", seconds);
        AbstractPrefsPersistStrategy.persist(editor);

        if (VoopeeApplication.getInstance().getSharedPreferences("IS_FIRST_TIME_CALL",
                Context.MODE_PRIVATE).getBoolean("isFirstTime", true)) {
            SharedPreferences cPreference
                    = VoopeeApplication.getInstance().getSharedPreferences("CHARGE_TYPE", Context.MODE_PRIVATE);
            String receivedType = cPreference.getString("chargeType",null);
            int chargeSeconds = cPreference.getInt("seconds",0);
            // Paid means one of three types, compared case-insensitively, with at least 10
            // seconds. "paidcalllocal" at 10 s qualifies, but at 9 s it does not.
            boolean isPaidStatus =
                    (receivedType != null &&
                            (receivedType.equalsIgnoreCase("PaidCallLocal") ||
                                    receivedType.equalsIgnoreCase("PaidLocalCallRoaming")
                                    || receivedType.equalsIgnoreCase("IntlCallRoaming")
                            ) && chargeSeconds >= 10
                    );

            if (isPaidStatus) {
                if(VoopeeApplication.getInstance().getSharedPreferences("IS_CALL_FIRST_LAUNCH",
                        105).getBoolean("isCallFirstLaunch", true)) {

                    // Needs instance to be set. The flag is cleared right after, so the popup
                    // appears at most once while that file keeps it.
                    instance.showReminderPopUp(StringUtils.getString(R.string.app_name),
                            StringUtils.getString(R.string.paid_call_reminder_message),
                            StringUtils.getString(R.string.voopee_ok2));
                    SharedPreferences.Editor callEditor = VoopeeApplication.getInstance().getSharedPreferences("IS_CALL_FIRST_LAUNCH",
                            105).edit();
                    callEditor.putBoolean("isCallFirstLaunch", false);
                    AbstractPrefsPersistStrategy.persist(callEditor);
                }
            }
        }
    }

    /**
     * Closes the recents dialog first, and a failure there is only logged. Request code 8 marks
     * this result; edit uses 9 and pick uses 10.
     */
    public final void insertContact(String number) {

        try {
            if (RecentsDialog.getInstance() != null)
                RecentsDialog.getInstance().dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set before launching, and it stays set even when no activity resolves.
        HalfPriceAndroidClientActivity.contactLoadPending = true;

        Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
        contactIntent.addCategory(Intent.CATEGORY_DEFAULT);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        contactIntent.putExtra("finishActivityOnSaveCompleted", true);

        try {

            // With no handler nothing launches and no message is shown. The catch covers a launch
            // that still fails.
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

        // Kept so editContact can prefill this number after the pick.
        pendingMessage = number;
        HalfPriceAndroidClientActivity.contactLoadPending = true;

        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        pickContactIntent.addCategory(Intent.CATEGORY_DEFAULT);

        try {

            if (pickContactIntent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(pickContactIntent, 10);
            }

        } catch (ActivityNotFoundException e) {

            if (contentFrame != null)
                SnackBarManager.show(contentFrame, StringUtils.getString(R.string.voopee_unable_to_create_contact));
            else
                Toast.makeText(this, StringUtils.getString(R.string.voopee_unable_to_create_contact), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Needs contactId, and pendingMessage must be non-null because equals is called on it. The
     * number is used once and then reset to an empty string.
     */
    public final void editContact() {

        HalfPriceAndroidClientActivity.contactLoadPending = true;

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

        // For example, a root height of 2000 with the visible bottom at 1400 gives 600, which is
        // more than 300, so the keyboard counts as shown. Without a root both values are 0 and the
        // result is false. The static flag is updated as a side effect.
        isKeyboardShown = dispHeight > rootViewHeight * 0.15;

        return isKeyboardShown;
    }
}
