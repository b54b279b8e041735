/*
 * Shows a group chat's details screen and collects edits to its name, photo, members and mute
 * setting before sending them together. onCreateView loads the group details from the open message
 * thread or from stored group data, builds the photo sheet and the mute dialog, and calls
 * updateMemberViews to draw one row per member. Pending edits live mostly in static fields
 * (tempMembers, addedMembers, removingNumberList, removedMembers, uploadPhoto, deleteProfilePic,
 * hasChanges), so they outlive the fragment instance and are shared with
 * RemoveMemberClickListener. saveChanges does one of three things: hands a photo to the service,
 * calls updateRoomInfo under a 30-second timeout, or, when nothing changed, clears that state and
 * reopens the thread.
 */
package ph.privivex.nce.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cocosw.bottomsheet.BottomSheet;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;
import com.pkmmte.circularimageview.CircularImageView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericDialog;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.MaterialAlertDialogManager;
import ph.privivex.nce.background.NCETimers;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.call.DialPadAddContact;
import ph.privivex.nce.call.DialPadAddContactMaterialBottomSheet;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.dialogs.GroupNameEdit;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ListviewOptionAdapter;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class NewGroupFragment extends OptimizedFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * True from onStart until onStop. It is static, so other code can check it without holding
     * this fragment.
     */
    public static boolean isStarted = false;

    /**
     * Set when a gallery pick with a resolvable URI returns OK, or when a camera capture returns
     * OK, and saveChanges counts it as a pending change. Cancelled or failed results and every
     * reset clear it. Like the other pending-edit fields it is static, so it outlives this
     * instance.
     */
    public static boolean uploadPhoto = false;
    /**
     * Set only when Remove is chosen while the group has a photo URL. It makes saveChanges send an
     * upload call with the delete flag instead of calling updateRoomInfo.
     */
    public static boolean deleteProfilePic = false;
    /**
     * Set on every onActivityResult call, whatever the request code or result.
     */
    public static boolean resultReceived = false;
    /**
     * Set when the crop request (code 2) returns anything other than RESULT_CANCELED, including a
     * result that carries no data.
     */
    public static boolean photoCropped = false;

    private static int menuState = 0;
    private static NewGroupFragment instance;

    /**
     * Members drawn by updateMemberViews. They are the groupAddress entries split on ';' (plus the
     * user's own number for speed chats), or tempMembers once an edit exists. A removal copies
     * this array, so it must be non-null at that point.
     */
    public static String[] groupMembers;
    /**
     * Name shown in the field; null or empty shows the default name string. onCreateView sets it
     * from the stored name, and onActivityCreated fills it from the arguments only if that left it
     * null. Several clicks also copy the trimmed field text here.
     */
    public static CharSequence mGroupName;
    /**
     * removingNumberList flattened for the server: brackets and '+' are stripped and the entries
     * are joined by '_'. Example: [+631, +632] becomes "631, 632" and then "631_632".
     */
    public static String removedMembers;
    /**
     * ';'-separated member numbers taken from the arguments. updateMemberViews may append the
     * user's own number, and a successful update rewrites the address without it.
     */
    public static String groupAddress;
    /**
     * Members marked for removal that appear in groupAddress. It is created lazily in onCreateView
     * or addNumber and set to null by the resets. It must be non-null before setAddedMembers or a
     * removal runs.
     */
    public static ArrayList<String> removingNumberList;

    /**
     * Working member list after adds or removals. When it is non-null, updateMemberViews draws
     * from it instead of from the arguments.
     */
    public static ArrayList<String> tempMembers;
    /**
     * Numbers added in this edit, or null when there are none. saveChanges and updateRoomInfo
     * treat null as no additions.
     */
    public static ArrayList<String> addedMembers;
    /**
     * Scratch list that addContactModel fills and updateMemberViews sorts and draws. It is cleared
     * at the end of that method so the next call does not repeat rows.
     */
    private static List<ContactPhoneModel> contactModels = new ArrayList<>();
    /**
     * Mute option labels shown in the options list. onItemClick maps a tapped label back to a mute
     * timer by string equality against these fields.
     */
    private final String option15Min = StringUtils.getString(2131624795);
    private final String option30Min = StringUtils.getString(2131624798);
    private final String option1Hour = StringUtils.getString(2131624796);
    private final String option2Hours = StringUtils.getString(2131624797);
    private final String optionForever = StringUtils.getString(2131624799);
    private final String optionOff = StringUtils.getString(2131624801);
    /**
     * Set by beginCrop from the source's MIME type.
     */
    boolean isPng = false;
    /**
     * Formats mute end times for the mute label.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat(Utils.getTimeFormatPattern());
    /**
     * Taken from the open thread in onCreateView; it stays null when no thread is open.
     */
    private String groupId = null;
    /**
     * Built in onCreateView and shown when the photo is tapped. Which menu it holds depends on the
     * photo state at build time.
     */
    BottomSheet.Builder photoSheetBuilder;
    String tag = NewGroupFragment.class.getSimpleName();

    /**
     * Set by edits such as a new typed name, member changes, a photo or a mute option. A failed
     * save sets it back to true so the edit stays pending. It is cleared by cancelling the mute
     * dialog, by removing a photo when none exists, and by the resets.
     */
    public static boolean hasChanges;
    private String groupNameArg = null;
    boolean isSpeedChat = false;

    /**
     * True when the thread's isDisabled is 1. In that case only the admin may toggle mute, and
     * non-admins lose the leave button, name editing and the admin actions on rows.
     */
    boolean adminDisabled = false;
    /**
     * Set by the switch's touch listener and consumed by onCheckedChanged, so only user touches
     * open the mute options. setChecked calls made by this code leave it false and are ignored.
     */
    boolean muteToggled;
    /**
     * Mute state from the arguments. 0 means not muted and 1 means muted without an end. A larger
     * value is an end time in milliseconds on the server's clock, which is device time plus the
     * time offset.
     */
    long muteDuration;
    /**
     * Admin number. Most checks compare it after normalization, but updateMemberViews and the row
     * clicks also use exact equality.
     */
    String mAdmin = null;
    String groupPhotoUrl = null;
    CharSequence savedGroupName = null;
    /**
     * Room version sent with updates; a 400 response replaces it through updateVersion.
     */
    private int mVersion;
    /**
     * Rows added by the last updateMemberViews call; 0 hides the member list.
     */
    private int memberCount = 0;
    /**
     * Pending mute choice for the server. null means untouched, "0" means off, "1" means muted
     * without end, and any other value is seconds such as "900". Any non-null value makes
     * saveChanges send an update, even for non-speed chats or with no other change.
     */
    private String muteTimer = null;
    /**
     * elapsedRealtime of the last accepted row click, used for a 1000 ms debounce.
     */
    long lastClickTime = 0L;
    private LayoutInflater layoutInflater;
    private Unbinder unbinder;
    @BindView(R.id.add_member)
    LinearLayout addMember;
    @BindView(R.id.group_name_field)
    public TextView groupNameField;
    @BindView(R.id.bg_picture)
    ImageView imgBG;
    @BindView(R.id.add_photo)
    TextView addPhoto;
    @BindView(R.id.add_photo_bg)
    View addPhotoBG;
    @BindView(R.id.btn_leave)
    Button btnLeave;
    @BindView(R.id.members_count_field)
    TextView membersCountField;
    @BindView(R.id.new_members_container)
    LinearLayout newMembersContainer;
    @BindView(R.id.edit_participant_parent)
    LinearLayout editParticipantsParent;
    @BindView(R.id.add_participants)
    TextView addParticipants;
    Dialog nameEditDialog;
    @BindView(R.id.settings_label)
    TextView settingsLabel;
    @BindView(R.id.toggle_label)
    TextView tvMuteLabel;
    @BindView(R.id.mute_toggle)
    SwitchCompat muteToggle;
    @BindView(R.id.settings_container)
    LinearLayout settingsContainer;
    @BindView(R.id.edit_admin)
    TextView editAdmin;
    /**
     * 30-second timeout for a save or sync; stopProgress cancels it when a response arrives.
     */
    private CountDownTimer countDownTimer;
    private ProgressDialog progressDialog;
    private PeopleManager peopleManager;
    private Dialog muteDialog;
    private Dialog optionsDialog;
    private Button optionsDoneButton;
    private TextView dialogTitle;
    private TextView dialogSubtitle;

    private ListView optionsList;
    private ListviewOptionAdapter optionsAdapter;
    /**
     * Trimmed number of the row whose admin sheet was opened. showRemoveDialog and
     * RemoveMemberClickListener read it.
     */
    String selectedMember;

    /**
     * Adds one ContactPhoneModel for a number to contactModels. A saved contact gives name, id and
     * number type when its id is in contactsById and its display name is non-null. Otherwise the
     * formatted number is used as both name and phone. Any exception drops that number from the
     * list.
     */
    private static void addContactModel(String phone) {
        ContactPhoneModel contactPhoneModel = new ContactPhoneModel();
        try {
            // Lookups use the normalized number, while the model stores the formatted original.
            if (ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone))
                    != null) {
                String contactId = ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId();
                if (ContactManager.getInstance().contactsById.get(contactId) != null &&
                        ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getDisplayName() != null) {
                    contactPhoneModel.contactId = ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId();
                    contactPhoneModel.name = ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getDisplayName();

                    try {
                        // Number type: null gives -1 and a numeric string such as "2" gives 2. A
                        // non-numeric string falls to the catch and gives -2.
                        contactPhoneModel.numberType = (ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getNumberType() != null) ? Integer.valueOf(ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getNumberType()) : -1;
                    } catch (NumberFormatException e) {
                        contactPhoneModel.numberType = -2;
                        e.printStackTrace();
                    }
                    contactPhoneModel.phoneNumber = PhoneUtils.formatNumber(phone);
                } else {
                    contactPhoneModel.name = PhoneUtils.formatNumber(phone);
                    contactPhoneModel.phoneNumber = PhoneUtils.formatNumber(phone);
                }
            } else {
                contactPhoneModel.name = PhoneUtils.formatNumber(phone);
                contactPhoneModel.phoneNumber = PhoneUtils.formatNumber(phone);
            }
            contactModels.add(contactPhoneModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the list itself without copying it, and marks the edit as pending.
     */
    public static void setTempMembers(ArrayList<String> members) {
        hasChanges = true;
        tempMembers = members;
    }

    /**
     * Adding a number that was marked for removal cancels that removal. An empty list is stored as
     * null. removingNumberList must be non-null here, and addNumber ensures that before calling.
     */
    public static void setAddedMembers(ArrayList<String> members) {
        new StringBuilder("setAddedMembers :: ").append(members);
        for (int i = 0; i < members.size(); i++) {
            if (removingNumberList.contains(members.get(i))) {
                removingNumberList.remove(members.get(i));
            }
        }
        if (members.size() <= 0) {
            addedMembers = null;
        } else {
            addedMembers = members;
        }
    }

    public static String[] getGroupMembers() {
        return groupMembers;
    }

    /** Adds a number typed on the dial pad to the members, as a member added by this edit. */
    public final void addNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // Works on a copy, so groupMembers is untouched until updateMemberViews rebuilds it from
        // tempMembers. The duplicate check is exact string equality, with no number normalization.
        ArrayList<String> members = groupMembers != null ? new ArrayList<>(Arrays.asList(groupMembers)) : new ArrayList<String>();
        if (members.contains(number)) {
            return;
        }
        members.add(number);
        // addedMembers is copied too, so the new list replaces it rather than growing the old one.
        ArrayList<String> added = addedMembers != null ? new ArrayList<>(addedMembers) : new ArrayList<String>();
        added.add(number);
        if (removingNumberList == null)
            removingNumberList = new ArrayList<>();
        // setAddedMembers runs first because it clears the number from removingNumberList.
        // updateMemberViews(false) then redraws the header and the rows from the new tempMembers.
        setAddedMembers(added);
        setTempMembers(members);
        updateMemberViews(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    /**
     * Runs after onCreateView, so it overwrites values updateMemberViews already took from the
     * same arguments. groupAddress goes back to the raw argument, without any own number appended
     * there, while groupMembers keeps that number.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            final String groupName = getArguments().getString("group_name");
            groupAddress = getArguments().getString("groupAddress");
            isSpeedChat = getArguments().getBoolean("isSpeedChat");
            muteDuration = getArguments().getLong("mute_duration");
            this.groupNameArg = groupName;

            // onCreateView has already set mGroupName from the stored name, so the argument is
            // used only when that left it null.
            if (mGroupName == null)
                mGroupName = this.groupNameArg;
        }

    }

    /**
     * Clears the menu so no activity items show over this screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.close();
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The ButterKnife binding must happen before any bound view below is used; onDestroy
        // undoes it.
        View convertView = inflater.inflate(R.layout.fragment_new_group_dialog, container, false);
        unbinder = ButterKnife.bind(this, convertView);
        // Inflater from the application context, used for the member rows.
        layoutInflater = LayoutInflater.from(HalfPriceAndroidClientActivity.getInstance().getApplicationContext());
        // adminDisabled and mAdmin still hold values from an earlier onCreateView on this
        // instance, or false and null on a fresh one, because the thread is read further down.
        // When disabled, only a user whose normalized number matches the admin can toggle mute.
        if (adminDisabled) {
            if (TextUtils.isEmpty(mAdmin) || !StringUtils.normalizeNumber(Common.getInstance().getAccount()).equals(StringUtils.normalizeNumber(mAdmin))) {
                muteToggle.setEnabled(false);
            } else {
                muteToggle.setEnabled(true);
            }
        } else {
            muteToggle.setEnabled(true);
        }
        muteToggle.setOnCheckedChangeListener(this);
        // Flags the touch as user-driven; returning false lets the switch still handle it
        // normally.
        muteToggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                muteToggled = true;
                return false;
            }
        });

        // Created here so the remove dialog can use it.
        if (removingNumberList == null)
            removingNumberList = new ArrayList<>();

        groupNameField.clearFocus();
        MessagesManager mMessagesMgr = HalfPriceAndroidClientActivity.getInstance().messagesManager;
        // An open thread supplies the details. A version of 0 counts as unknown, so the photo URL
        // and version are then read from the stored group details at indices 3 and 6. A null
        // version there is read as 0.
        if (mMessagesMgr.smsDetailsView.messageThread != null) {
            adminDisabled = mMessagesMgr.smsDetailsView.messageThread.isDisabled == 1;
            groupId = mMessagesMgr.smsDetailsView.messageThread.groupId;
            savedGroupName = mMessagesMgr.smsDetailsView.messageThread.groupName;
            mAdmin = mMessagesMgr.smsDetailsView.messageThread.admin;
            groupPhotoUrl = mMessagesMgr.smsDetailsView.messageThread.photoUrl;
            mVersion = mMessagesMgr.smsDetailsView.messageThread.version;

            if (mVersion == 0) {
                String[] groupDetails = SmsMmsUtils.getGroupDetails(groupId);
                groupPhotoUrl = groupDetails[3];
                mVersion = Integer.valueOf(groupDetails[6] != null ? groupDetails[6] : "0");
            }
        } else {
            // Without a thread, everything comes from the stored group details: name at index 1,
            // photo at 3, admin at 4 and version at 6. groupId is whatever the field holds at this
            // point.
            String[] groupDetails = SmsMmsUtils.getGroupDetails(groupId);
            groupPhotoUrl = groupDetails[3];
            savedGroupName = groupDetails[1];
            mAdmin = groupDetails[4];
            mVersion = Integer.valueOf(groupDetails[6]);
        }
        new StringBuilder("initViews mGroupName:: ").append(savedGroupName);
        new StringBuilder("initViews Admin:: ").append(mAdmin);
        // Replaces any name held in the static field from an earlier visit with the stored name.
        mGroupName = savedGroupName;
        new StringBuilder("initViews version:: ").append(mVersion);
        new StringBuilder("initViews groupName:: ").append(mGroupName);
        btnLeave.setOnClickListener(this);
        addParticipants.setOnClickListener(this);

        groupNameField.setOnClickListener(this);
        // Returning true consumes the touch, so the field ignores touches while the activity's
        // touchBlocked flag is set.
        groupNameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                new StringBuilder("......").append(HalfPriceAndroidClientActivity.getInstance().touchBlocked);
                return HalfPriceAndroidClientActivity.getInstance().touchBlocked;
            }
        });
        groupNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint appears only when the trimmed text is empty.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    groupNameField.setHint(StringUtils.getString(2131624481));
                } else {
                    groupNameField.setHint("");
                }
                new StringBuilder(" mGroupName :: ").append(savedGroupName);
                new StringBuilder(" groupNameField.getText():: ").append(groupNameField.getText());
                // Marks a change only when the stored name and the field text are both non-empty
                // and differ. Naming a group that had no stored name is detected in saveChanges
                // instead. Changing the text back does not clear the flag.
                if (!TextUtils.isEmpty(savedGroupName)
                        && !TextUtils.isEmpty(groupNameField.getText()) &&
                        !savedGroupName.toString().equals(groupNameField.getText().toString())) {
                    hasChanges = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Builds the mute options dialog, so optionsList and optionsDoneButton exist before the
        // switch can be flipped.
        setupOptionsDialog();

        updateMemberViews(false);
        new StringBuilder("isMuted::").append(muteDuration);
        new StringBuilder("isMuted::").append(timeFormat.format(muteDuration));
        // An end time that has already passed on the server clock (now plus offset) is cleared
        // here, on the service and on the thread. Example: muteDuration 1000 with now plus offset
        // at 2000 is expired. Values 0 and 1 never match because of the > 1 test. muteToggled is
        // false, so setChecked(false) does not reach the mute logic.
        if (muteDuration > 1 && muteDuration <= System.currentTimeMillis() + Common.getInstance().getTimeOffset()) {
            NCEMessageServiceImpl.getInstance().setMuted(groupAddress, groupId, false);
            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.mutedUntil = 0;
            muteDuration = 0;
            tvMuteLabel.setText(StringUtils.getString(2131623992));
            muteToggle.setChecked(false);
        } else {
            // Posted to the UI queue. 0 shows the unmuted label and 1 the muted-without-end label.
            // An end time shows a prefix plus that time minus the offset, which turns server time
            // back into device time.
            tvMuteLabel.post(new Runnable() {
                @Override
                public void run() {
                    new StringBuilder("offset::").append(String.valueOf(Common.getInstance().getTimeOffset()));
                    if (muteDuration == 0) {
                        tvMuteLabel.setText(StringUtils.getString(2131623992));
                        muteToggle.setChecked(false);
                    } else if (muteDuration == 1) {
                        tvMuteLabel.setText(StringUtils.getString(2131623993));
                        muteToggle.setChecked(true);
                    } else {
                        tvMuteLabel.setText(StringUtils.getString(2131625249) + timeFormat.format(muteDuration - Common.getInstance().getTimeOffset()));
                        muteToggle.setChecked(true);
                    }
                }
            });
        }
        Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
        photoSheetBuilder = new BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance());
        new StringBuilder(" Photo ::: ").append(groupPhotoUrl);
        // The && binds first, so a non-empty photo URL alone picks this sheet, which has a remove
        // option. Otherwise this sheet is also picked when no photo is pending and no group photo
        // file exists. Any other case gets a sheet whose listener handles only gallery and camera.
        if ((!Common.getInstance().isPhotoPending() && !NCEFileUtility.getGroupPhotoFile(false).exists()) || !TextUtils.isEmpty(groupPhotoUrl)) {
            photoSheetBuilder.title(mGroupName);
            photoSheetBuilder.sheet(R.menu.menu_update_photo);
            photoSheetBuilder.listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.group_pic_use_new_pic:
                            // Without permission, the request goes through PermissionUtils with
                            // its own callback; this listener does not retry the pick.
                            if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                pickImageFromGallery();
                            } else {
                                PermissionUtils.requestPermission(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE
                                        , getResources().getString(2131625109), 888, 0, PermissionUtils.requestCallback);
                            }
                            break;
                        case R.id.group_pic_take_new_pic:
                            if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_PERMISSIONS)) {
                                launchCamera();
                            } else {
                                PermissionUtils.requestPermissions(HalfPriceAndroidClientActivity.getInstance(),
                                        getResources().getString(2131625098), 444, 444, PermissionUtils.requestCallback, PermissionUtils.CAMERA_PERMISSIONS);
                            }
                            break;
                        // Removal counts as a change only when a photo URL exists; otherwise
                        // hasChanges is set to false, even if an earlier edit set it. Either way,
                        // the default image and the add-photo overlays are shown now. The server
                        // is told only in saveChanges.
                        case R.id.group_pic_remove_pic:
                            if (groupPhotoUrl != null) {
                                deleteProfilePic = true;
                                hasChanges = true;
                            } else {
                                deleteProfilePic = false;
                                hasChanges = false;
                            }
                            imgBG.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_speed_chat_bg));
                            addPhoto.setVisibility(View.VISIBLE);
                            addPhotoBG.setVisibility(View.VISIBLE);
                            break;
                    }
                    return false;
                }
            });
        } else {
            photoSheetBuilder.title(mGroupName);
            photoSheetBuilder.sheet(R.menu.menu_get_photo_menu);
            photoSheetBuilder.listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        // Same steps as pickImageFromGallery.
                        case R.id.group_pic_use_new_pic:
                            if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                HomeScreenMediaChooser.selectedBucket = null;
                                Crop.pickImage(getActivity(), NewGroupFragment.this);
                                BitmapUtils.pickerOpened = true;
                            } else {
                                PermissionUtils.requestPermission(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE
                                        , getResources().getString(2131625109), 888, 0, PermissionUtils.requestCallback);
                            }
                            break;
                        // Same steps as launchCamera.
                        case R.id.group_pic_take_new_pic:
                            if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_PERMISSIONS)) {
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, NCEFileUtility.getCameraUri(false));
                                startActivityForResult(cameraIntent, 3);
                                BitmapUtils.cameraOpened = true;
                            } else {
                                PermissionUtils.requestPermissions(HalfPriceAndroidClientActivity.getInstance(),
                                        getResources().getString(2131625098), 444, 444, PermissionUtils.requestCallback, PermissionUtils.CAMERA_PERMISSIONS);
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        // Hides the soft keyboard using this view's window token.
        InputMethodManager inputManager = (InputMethodManager) HalfPriceAndroidClientActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

        // hide the softkeyboard
        inputManager.hideSoftInputFromWindow(convertView.getWindowToken(), 0);

        return convertView;
    }

    /**
     * Confirms removal of selectedMember; sb is the display name shown in the message alongside
     * the group name. groupAddress, removingNumberList and groupMembers must be non-null when
     * Remove is pressed.
     */
    public final void showRemoveDialog(final CharSequence sb) {
        AlertDialog alertDialog = new AlertDialog.Builder(
                HalfPriceAndroidClientActivity.getInstance())
                .setTitle(VoopeeApplication.getContext().getString(2131625017))
                .setMessage(String.format(StringUtils.getString(2131625242), sb, mGroupName))
                .setPositiveButton(StringUtils.getString(2131625014),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // A member already marked is ignored. Only numbers found in
                                // groupAddress, by a substring test on the ';'-joined text, are
                                // marked for the server. A member added in this edit is only
                                // dropped from addedMembers. tempMembers loses the entry only if
                                // it equals selectedMember exactly, and updateMemberViews(true)
                                // redraws the rows without touching the name or photo.
                                if (!removingNumberList.contains(selectedMember)) {
                                    if (groupAddress.contains(selectedMember))
                                        removingNumberList.add(selectedMember);

                                    if (addedMembers != null && addedMembers.contains(selectedMember))
                                        addedMembers.remove(selectedMember);

                                    removedMembers = removingNumberList.toString().replaceAll("\\[|\\]|\\+", "").replace(", ", "_");
                                    tempMembers = new ArrayList<>(Arrays.asList(groupMembers));
                                    tempMembers.remove(selectedMember);
                                    updateMemberViews(true);
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(StringUtils.getString(2131624110),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .create();
        // Not cancelable, so only the two buttons close it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The camera writes to the camera URI. onActivityResult handles request code 3 and reads that
     * same URI.
     */
    public final void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, NCEFileUtility.getCameraUri(false));
        startActivityForResult(cameraIntent, 3);
        BitmapUtils.cameraOpened = true;
    }

    /**
     * Resets the chooser's selected bucket, then opens the picker through Crop with this fragment
     * as the result target. onActivityResult treats request code 1 as the gallery pick.
     */
    public final void pickImageFromGallery() {
        HomeScreenMediaChooser.selectedBucket = null;
        Crop.pickImage(getActivity(), NewGroupFragment.this);
        BitmapUtils.pickerOpened = true;
    }

    /**
     * Builds a new options dialog and replaces the view fields each time. It is called from
     * onCreateView and again each time mute is switched on. The list reports taps to onItemClick,
     * and the Done button reports to onClick.
     */
    private void setupOptionsDialog() {
        optionsDialog = new Dialog(HalfPriceAndroidClientActivity.getInstance(), Common.getDialogTheme());
        optionsDialog.setContentView(R.layout.edit_contact);
        optionsDialog.setCanceledOnTouchOutside(true);
        // Cancelling runs the same three-way logic as the Done button. With neither the name
        // dialog nor the mute dialog showing, it means no option was picked, so hasChanges is
        // cleared and the switch unchecked. muteToggled is false then, so onCheckedChanged leaves
        // muteTimer as it was.
        optionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (nameEditDialog != null && nameEditDialog.isShowing()) {
                    mGroupName = groupNameField.getText().toString().trim();
                    nameEditDialog.dismiss();
                } else if (muteDialog != null && muteDialog.isShowing()) {
                    muteDialog.dismiss();
                } else {
                    hasChanges = false;
                    optionsDialog.dismiss();
                    muteToggle.setChecked(false);
                }
            }
        });
        dialogTitle = (TextView) optionsDialog.findViewById(R.id.options_title);
        dialogSubtitle = (TextView) optionsDialog.findViewById(R.id.options_subtitle);
        optionsList = (ListView) optionsDialog.findViewById(R.id.options_list);
        optionsDoneButton = (Button) optionsDialog.findViewById(R.id.dialog_ok_secondary);
        dialogSubtitle.setVisibility(View.GONE);
        optionsDoneButton.setOnClickListener(this);
        optionsList.setOnItemClickListener(this);
        // Width is fixed at 268 dp converted to pixels; height wraps the content.
        int buttonWidth = Utils.dpToPx(268);
        optionsDialog.getWindow().setLayout(buttonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        optionsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        dialogTitle.setText(StringUtils.getString(2131624800));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops a late onFinish from touching views after they are unbound.
        // The static edit fields are not cleared here, so pending edits carry into the next
        // instance.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Unbinding sets the bound view fields back to null, so later callbacks find them null.
        if (unbinder != null) {
            unbinder.unbind();
        }
        muteTimer = null;
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the fragment is being removed the field is emptied. That runs the TextWatcher with
        // empty text, which shows the hint and leaves hasChanges alone.
        if (isRemoving()) {
            groupNameField.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the activity's screenState is 3.
        if (HalfPriceAndroidClientActivity.getInstance().screenState == 3) {
            Common.getInstance().hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
            HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shared click handler for the screen's buttons and the options dialog's Done button. Every
     * case ends by turning off the transition animation and hiding the keyboard, except the early
     * return in the leave case.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_name:
                GroupNameEdit editDialog;
                // Reuses an existing GroupNameEdit instance and shows it only if it is not already
                // added, so the dialog is never added twice.
                if (GroupNameEdit.getInstance() != null) {
                    editDialog = GroupNameEdit.getInstance();
                } else {
                    editDialog = new GroupNameEdit();
                }
                editDialog.setPendingText(groupNameField.getText().toString());
                if (!editDialog.isAdded()) {
                    editDialog.setCancelable(false);
                    editDialog.show(getChildFragmentManager(), "edit-groupname");
                }
                break;
            case R.id.btn_leave:
                // Ignored while a mute dialog or the dial pad is showing.
                if ((muteDialog != null && muteDialog.isShowing()) || DialPadAddContact.isShowing)
                    return;
                // Leaving needs both a network and a registered SIP state; the error shown tells
                // which one failed.
                if (!NetworkUtils.isNetworkAvailable(VoopeeApplication.getContext())
                        || !Utils.isRegistered(SipManager.getInstance().getHalfPriceService().getSipState())) {
                    if (!NetworkUtils.isNetworkAvailable(HalfPriceAndroidClientActivity.getInstance())) {
                        MaterialAlertDialogManager.showNoNetwork(HalfPriceAndroidClientActivity.getInstance());
                    } else {
                        MaterialAlertDialogManager.showServiceUnavailable(HalfPriceAndroidClientActivity.getInstance());
                    }

                } else {
                    // The confirm dialog is given post action 32. Its message names the stored
                    // group, or the default name when that is empty. titleText is static on
                    // GenericMaterialDialog, so it is set through the class.
                    GenericMaterialDialog leaveDialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setPostAction(32);
                    leaveDialog.positiveText = StringUtils.getString(2131623996);
                    leaveDialog.negativeText = StringUtils.getString(2131624110);
                    GenericMaterialDialog.titleText = StringUtils.getString(2131624544);
                    leaveDialog.setMessage(String.format(StringUtils.getString(2131624492), !TextUtils.isEmpty(savedGroupName) ? savedGroupName : StringUtils.getString(2131625211)))
                            .show();
                }
                break;
            case R.id.dialog_ok_secondary:
                if (nameEditDialog != null && nameEditDialog.isShowing()) {
                    mGroupName = groupNameField.getText().toString().trim();
                    nameEditDialog.dismiss();
                } else if (muteDialog != null && muteDialog.isShowing()) {
                    muteDialog.dismiss();
                } else {
                    hasChanges = false;
                    optionsDialog.dismiss();
                    muteToggle.setChecked(false);
                }
                break;
            case R.id.bg_picture:
                // The photo sheet opens only for a speed chat that is not admin-disabled, or for
                // the admin by normalized match. The typed name is copied to mGroupName first.
                if ((!adminDisabled && isSpeedChat) || (!TextUtils.isEmpty(mAdmin) && StringUtils.normalizeNumber(Common.getInstance().getAccount()).equals(StringUtils.normalizeNumber(mAdmin)))) {
                    mGroupName = groupNameField.getText().toString().trim();
                    photoSheetBuilder.show();
                }
                break;
            case R.id.add_participants:
                // Members are trimmed with trimNumber, and duplicates after trimming are dropped,
                // keeping first-seen order. With no members, a null list is passed to
                // showRecipient.
                ContactManager.isUpdatingMembers = true;
                mGroupName = groupNameField.getText().toString().trim();
                List<String> phoneNumbers = null;
                MessagesManager mMessagesMgr = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                // This local list shadows the static groupMembers field.
                List<String> groupMembers = null;
                if (NewGroupFragment.groupMembers != null)
                    groupMembers = Arrays.asList(NewGroupFragment.groupMembers);
                if (groupMembers == null) {
                    new StringBuilder("getTrimmedMembers groupMembers").append(groupMembers);
                } else {
                    new StringBuilder("getTrimmedMembers groupMembers").append(groupMembers.toString());
                    phoneNumbers = new ArrayList<>(groupMembers.size());

                    for (String member : groupMembers) {
                        String normMember = StringUtils.trimNumber(member);
                        if (!phoneNumbers.contains(normMember))
                            phoneNumbers.add(normMember);
                    }
                    new StringBuilder("getTrimmedMembers groupMembers").append(phoneNumbers.toString());
                }
                mMessagesMgr.showRecipient("", 6, "", phoneNumbers, "", false);
                break;
            case R.id.update_group:
                saveChanges();
                break;
            default:
                break;
        }
        HalfPriceAndroidClientActivity.getInstance().overridePendingTransition(0, 0);
        if (getActivity() != null) {
            Common.getInstance().hideKeyboard(getActivity());
        }
    }

    /**
     * Sends pending edits or, when there are none, closes the editor. For speed chats, additions,
     * removals, photo delete or upload, and a name change all count. With no stored name, any
     * field text other than the default name counts as a change; with a stored name, any differing
     * text does. A non-null muteTimer counts for any group. Example: a non-speed chat with
     * muteTimer "900" takes the send path, while one with only a new name falls through to the
     * local rename below.
     */
    public final void saveChanges() {
        new StringBuilder("tempMembers :: ").append(tempMembers);
        new StringBuilder("deleteProfilePic :: ").append(deleteProfilePic);
        new StringBuilder("uploadPhoto :: ").append(uploadPhoto);
        new StringBuilder("mGroupName :: ").append(savedGroupName);
        new StringBuilder("addedMembers :: ").append(addedMembers);
        new StringBuilder("removingNumberList :: ").append(removingNumberList);
        if (isSpeedChat && ((addedMembers != null && addedMembers.size() > 0)
                || (removingNumberList != null && removingNumberList.size() > 0)
                || deleteProfilePic || uploadPhoto
                || (savedGroupName == null
                && groupNameField != null && groupNameField.getText() != null
                && !StringUtils.getString(2131625211).equals(groupNameField.getText().toString()))
                || (savedGroupName != null && !savedGroupName.toString().equals(groupNameField.getText().toString()))
        ) || muteTimer != null) {
            // Without network or SIP registration nothing is sent, and the pending state stays as
            // it is.
            if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getContext()) && Utils.isRegistered(SipManager.getInstance().getHalfPriceService().getSipState())) {
                // A save already in progress makes this call a no-op.
                if (progressDialog != null && progressDialog.isShowing())
                    return;
                progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                        StringUtils.getString(2131624779), true, false);
                progressDialog.setCancelable(false);
                // When the photo is to be deleted or a non-empty cropped file exists, only
                // uploadPhoto is called here; this method does not call updateRoomInfo in that
                // case. If uploadPhoto is set but the file is missing or empty, the update path
                // runs instead. Timers are paused only before a file upload.
                if (deleteProfilePic || (NCEFileUtility.getTempGroupFile(false).exists() && NCEFileUtility.getTempGroupFile(false).length() > 0)) {
                    boolean isDelPhoto = deleteProfilePic;
                    String roomId = groupId;
                    if (isDelPhoto) {
                        SipManager.getInstance().getHalfPriceService().uploadPhoto(null, true, roomId, null);
                    } else {
                        File groupImage = NCEFileUtility.getTempGroupFile(false);
                        if (groupImage.exists() && groupImage.length() > 0) {
                            NCETimers.getInstance().pauseTimers();
                            SipManager.getInstance().getHalfPriceService().uploadPhoto(groupImage, false, roomId, null);
                        }
                    }
                } else {
                    updateRoomInfo(false);
                }
                // 30-second timeout with 1-second ticks. If no response cancels it first, onFinish
                // hides the progress, keeps hasChanges true and shows a failure dialog with post
                // action 100.
                countDownTimer = new CountDownTimer(30000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                    }

                    @Override
                    public final void onFinish() {
                        stopProgress();
                        hasChanges = true;
                        GenericMaterialDialog failedDialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setPostAction(100);
                        GenericMaterialDialog.titleText = "";
                        failedDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
                        failedDialog.negativeText = "";
                        failedDialog.setMessage(StringUtils.getString(2131624752)).show();
                    }
                };
                countDownTimer.start();
                return;
            }
            if (!NetworkUtils.isNetworkAvailable(HalfPriceAndroidClientActivity.getInstance())) {
                MaterialAlertDialogManager.showNoNetwork(HalfPriceAndroidClientActivity.getInstance());
            } else {
                MaterialAlertDialogManager.showServiceUnavailable(HalfPriceAndroidClientActivity.getInstance());
            }
        } else {
            // No changes to send: every static edit field is cleared, the cropped file is deleted,
            // the manager state is set to 2 and the thread is reloaded.
            mGroupName = null;
            deleteProfilePic = false;
            hasChanges = false;
            groupMembers = null;
            tempMembers = null;
            removingNumberList = null;
            addedMembers = null;
            removedMembers = null;
            uploadPhoto = false;
            deleteProfilePic = false;
            NCEFileUtility.deleteFile(NCEFileUtility.getTempGroupFile(false).getAbsolutePath());
            HalfPriceAndroidClientActivity.getInstance().messagesManager.setState(2);
            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread != null) {
                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.isNewlyOpened)
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.timestamp = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.timestamp;
                    // Non-speed chats rename locally with renameGroup, because their name change
                    // alone never takes the send path above.
                    if (!isSpeedChat && groupNameField != null) {
                        savedGroupName = groupNameField.getText().toString().trim();
                        NCEMessageServiceImpl.getInstance().renameGroup(groupId, groupNameField.getText().toString().trim());
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread.groupName = savedGroupName;
                    }
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.loadThread(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.messageThread, true);
                } else {
                    // Without an open thread, one is built from this screen's fields with
                    // threadType 1 so loadThread has something to open.
                    MessageThread messageThread = new MessageThread();
                    messageThread.address = groupAddress;
                    messageThread.groupId = groupId;
                    messageThread.groupName = savedGroupName;
                    messageThread.photoUrl = groupPhotoUrl;
                    messageThread.version = mVersion;
                    messageThread.threadType = 1;
                    messageThread.admin = mAdmin;
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.loadThread(messageThread, true);
                }
            }
        }
    }

    /**
     * Rebuilds groupMembers and the rows. With onRemove true, the header refresh (name,
     * visibility, photo, admin lookup) is skipped, so a removal only redraws rows. Each row gets
     * its own click handler for details, admin actions or adding the number as a contact.
     */
    public final void updateMemberViews(boolean onRemove) {
        peopleManager = HalfPriceAndroidClientActivity.getInstance().peopleManager;
        String myPhone = Common.getInstance().getAccount();
        // Without tempMembers, members come from the arguments. The own number is appended for
        // speed chats when the group is not admin-disabled or the user is the admin by exact
        // match. Example: "111;222" in a speed chat with own number "999" gives [111, 222, 999].
        // When that condition holds, an empty or null address becomes the own number alone, for
        // any group type. When it fails and the address is null, groupMembers is empty.
        if (getArguments() != null && tempMembers == null) {
            groupAddress = getArguments().getString("groupAddress");
            isSpeedChat = getArguments().getBoolean("isSpeedChat");

            if (!adminDisabled || (mAdmin != null && mAdmin.equals(myPhone))) {
                groupAddress = !TextUtils.isEmpty(groupAddress) ? groupAddress + (isSpeedChat ? ";" + myPhone : "") : myPhone;
            }
            groupMembers = groupAddress != null ? groupAddress.split(";") : new String[]{};
            muteDuration = getArguments().getLong("mute_duration");
        } else if (tempMembers != null) {
            groupMembers = tempMembers.toArray(new String[0]);
        }
        new StringBuilder("isMuted::").append(muteDuration);
        new StringBuilder("isMuted::").append(timeFormat.format(muteDuration));
        new StringBuilder("tempMembers :: ").append(tempMembers);
        new StringBuilder(" groupNameField.setText:: ").append(mGroupName);
        if (!onRemove) {
            // Posted, so it runs after the synchronous updatePhotoView call below. For non-speed
            // chats it therefore ends with the add-photo overlays hidden, even though
            // updatePhotoView shows them.
            groupNameField.post(new Runnable() {
                @Override
                public void run() {
                    CharSequence displayName = TextUtils.isEmpty(mGroupName) ? StringUtils.getString(2131625211) : mGroupName;
                    groupNameField.setText(displayName);

                    // In speed chats the photo becomes tappable, and the add-member row shows only
                    // to the admin by exact match. When the group is admin-disabled, non-admins
                    // also lose the leave button and name editing. Other groups hide participant
                    // editing, settings, the photo overlays and the leave button.
                    if (isSpeedChat) {
                        imgBG.setOnClickListener(NewGroupFragment.this);
                        if (mAdmin != null && mAdmin.equals(Common.getInstance().getAccount())) {
                            addMember.setVisibility(View.VISIBLE);
                        } else {
                            addMember.setVisibility(View.GONE);
                        }

                        if (adminDisabled && (mAdmin != null && !mAdmin.equals(Common.getInstance().getAccount()))) {
                            btnLeave.setVisibility(View.GONE);
                            groupNameField.setEnabled(false);
                        } else {
                            btnLeave.setVisibility(View.VISIBLE);
                            groupNameField.setEnabled(true);
                        }
                        settingsLabel.setVisibility(View.VISIBLE);
                        settingsContainer.setVisibility(View.VISIBLE);
                    } else {
                        imgBG.setOnClickListener(null);
                        editParticipantsParent.setVisibility(View.GONE);
                        settingsLabel.setVisibility(View.GONE);
                        settingsContainer.setVisibility(View.GONE);
                        addPhoto.setVisibility(View.GONE);
                        addPhotoBG.setVisibility(View.GONE);
                        btnLeave.setVisibility(View.GONE);
                    }
                }
            });

            // The count shows 0 until the rows are counted below.
            membersCountField.setText(VoopeeApplication.getContext().getString(isSpeedChat ? 2131624925 : 2131625004, 0));
            updatePhotoView();
            new StringBuilder("No Admin isDisabled:: ").append(adminDisabled).append(" TextUtils.isEmpty(mAdmin)::").append(TextUtils.isEmpty(mAdmin)).append(" isSpeedChat::").append(isSpeedChat);
            // Looks up the admin from the stored details when none is known yet for an enabled
            // speed chat.
            if (!adminDisabled && TextUtils.isEmpty(mAdmin) && isSpeedChat) {
                String[] groupDetails = SmsMmsUtils.getGroupDetails(groupId);
                mAdmin = groupDetails[4];
            }
        }
        if (groupAddress != null && groupMembers != null) {
            new StringBuilder("phoneNumbers :: ").append(groupMembers.length);
            RelativeLayout view = null;
            if (newMembersContainer != null)
                newMembersContainer.removeAllViews();
            memberCount = 0;
            // With an empty address and a user who is not the admin, only the admin's row is
            // drawn. With no admin known, the method returns here, leaving the container empty and
            // skipping the menu refresh.
            if (TextUtils.isEmpty(groupAddress != null ? groupAddress.trim() : groupAddress) && (TextUtils.isEmpty(mAdmin) || !mAdmin.equals(Common.getInstance().getAccount()))) {
                if (TextUtils.isEmpty(mAdmin)) {
                    return;
                }
                addContactModel(mAdmin);
            } else {
                for (int i = 0; i < groupMembers.length; i++) {
                    addContactModel(groupMembers[i].toString());
                }
            }

            // sortContacts returns the list that replaces the static field.
            contactModels = Common.getInstance().sortContacts(contactModels);
            for (int i = 0; i < contactModels.size(); i++) {
                if (contactModels != null && contactModels.get(i) != null) {
                    new StringBuilder().append(contactModels.get(i).phoneNumber).append(" ").append(StringUtils.normalizeNumber(mAdmin));
                }
                new StringBuilder("Common.getInstance().getAccount():: ").append(Common.getInstance().getAccount());
                new StringBuilder("mAdmin == null ").append(String.valueOf(mAdmin == null));
                new StringBuilder("isSpeedChat ").append(isSpeedChat);

                // Non-speed chats skip the admin's row; speed chats draw every member and label
                // the admin.
                if (mAdmin == null
                        || !StringUtils.normalizeNumber(contactModels.get(i).phoneNumber).equals(StringUtils.normalizeNumber(mAdmin))
                        || isSpeedChat) {
                    final String phoneNumber = contactModels.get(i).phoneNumber;
                    final String contactId = contactModels.get(i).contactId;
                    // Background by position, using groupMembers.length rather than the row count.
                    // With one member the single-row style is used. Otherwise index 0 gets its own
                    // resource, index length - 1 the bottom style and the rest the middle style.
                    // Example with 3 members: rows 0, 1 and 2 get the first-row resource, middle
                    // and bottom.
                    int index = groupMembers.length;
                    final CharSequence name = contactModels.get(i).name;
                    view = (RelativeLayout) layoutInflater.inflate(R.layout.listitem_contact_picker_row, null);
                    if (1 == index) {
                        view.setBackgroundResource(R.drawable.list_item_single_bg_selector);
                    } else if (i == 0) {
                        view.setBackgroundResource(2131099943);
                    } else if (i == --index) {
                        view.setBackgroundResource(R.drawable.list_item_bottom_bg_selector);
                    } else {
                        view.setBackgroundResource(R.drawable.list_item_middle_bg_selector);
                    }


                    TextView adminText = (TextView) view.findViewById(R.id.adm);
                    TextView tv = (TextView) view.findViewById(R.id.name);
                    TextView phoneTypeMessage = (TextView) view.findViewById(R.id.phoneType);
                    CircularImageView iv = (CircularImageView) view.findViewById(R.id.numberImage);
                    new StringBuilder("prepareRowContent:: phoneNumber->").append(StringUtils.normalizeNumber(phoneNumber)).append(" admin->").append(StringUtils.normalizeNumber(mAdmin));
                    // The admin label shows only on the admin's row in a speed chat.
                    if (StringUtils.normalizeNumber(phoneNumber).equals(StringUtils.normalizeNumber(mAdmin)) && isSpeedChat) {
                        adminText.setVisibility(View.VISIBLE);
                    } else {
                        adminText.setVisibility(View.GONE);
                    }
                    view.setPadding(Utils.dpToPx(10),
                            Utils.dpToPx(10),
                            Utils.dpToPx(10),
                            Utils.dpToPx(10));


                    // A saved contact with a record in contactsById shows the contact name,
                    // truncated to 20 by StringUtils.truncate for the admin. Its type label reads
                    // null or non-numeric types as -2. Its avatar comes from the contacts content
                    // URI with the contact id, or "-1" when the id is missing, empty or the text
                    // "null".
                    if (ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phoneNumber)) != null
                            && ContactManager.getInstance().contactsById.get(ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phoneNumber)).getContactId()) != null) {
                        ContactInfo contactInfo = ContactManager.getInstance().numberContacts == null ? null : ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phoneNumber));

                        if (StringUtils.normalizeNumber(phoneNumber).equals(StringUtils.normalizeNumber(mAdmin)) && isSpeedChat) {
                            String shortName = StringUtils.truncate(name.toString(), 20);
                            tv.setText(ContactManager.formatDisplayName(shortName));
                        } else {
                            tv.setText(ContactManager.formatDisplayName(name.toString()));
                        }

                        String type = contactInfo != null ? contactInfo.getNumberType() : null;
                        try {
                            phoneTypeMessage.setText(PhoneUtils.getNumberTypeLabel(type != null ? Integer.valueOf(type) : -2));
                        } catch (NumberFormatException nfe) {
                            phoneTypeMessage.setText(PhoneUtils.getNumberTypeLabel(-2));
                        }
                        String contactPhoto = (contactInfo == null || contactInfo.getContactId() == null || contactInfo.getContactId().equals("") || contactInfo.getContactId().equals("null"))
                                ? "-1"
                                : contactInfo.getContactId();
                        if (contactPhoto != null && (!contactPhoto.equals("-1L") || !contactPhoto.equals("-1"))) {
                            AvatarManager.loadAvatar(iv, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactPhoto)).toString(), contactPhoto);
                        } else {
                            AvatarManager.loadAvatar(iv, "-2L", contactPhoto);
                        }
                    } else {

                        // The own number without a contact shows the profile first name, and the
                        // saved profile picture when that file exists and is non-empty. Without a
                        // first name it shows the last name, unless that contains "(null)", and
                        // otherwise the raw number.
                        if (StringUtils.normalizeNumber(Common.getInstance().getAccount()).equals(StringUtils.normalizeNumber(phoneNumber))) {
                            MyInfo myInfo = Common.getInstance().getMyInfo();
                            if (myInfo != null && !TextUtils.isEmpty(myInfo.getmFname())) {
                                String pathSaveProfilePicture = NCEFileUtility.getProfilePictureFile().getAbsolutePath();
                                tv.setText(ContactManager.formatDisplayName(myInfo.getmFname()));
                                phoneTypeMessage.setText(StringUtils.getString(2131625532));
                                if (!TextUtils.isEmpty(pathSaveProfilePicture) && (new File(pathSaveProfilePicture).exists()
                                        && (NCEFileUtility.getProfilePictureFile().exists()
                                        && NCEFileUtility.getProfilePictureFile().length() > 0))) {
                                    AvatarManager.loadAvatar(iv, pathSaveProfilePicture, "-1L");
                                } else {
                                    AvatarManager.loadAvatar(iv, "-1L", "-1L");
                                }
                            } else {
                                if (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().contains("(null)")
                                        && !TextUtils.isEmpty(myInfo.getmLname())) {
                                    tv.setText(ContactManager.formatDisplayName(myInfo.getmLname()));
                                } else {
                                    tv.setText(phoneNumber);
                                }
                                phoneTypeMessage.setText(StringUtils.getString(2131624948));
                                AvatarManager.loadAvatar(iv, "-2L", "-1L");
                            }
                        } else {
                            // Any other unknown number shows as the raw number with a generic
                            // avatar.
                            tv.setText(phoneNumber);
                            phoneTypeMessage.setText(StringUtils.getString(2131624948));
                            AvatarManager.loadAvatar(iv, "-2L", "-1L");
                        }
                    }
                    // Numbers not in numberContacts have their online indicator cleared.
                    if (ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phoneNumber)) == null) {
                        ((ImageView) view.findViewById(R.id.online_indicator)).setImageResource(0);
                    }

                    String numberType = "";
                    if (!TextUtils.isEmpty(phoneNumber) && ContactManager.getInstance().numberContacts != null &&
                            ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phoneNumber)) != null &&
                            ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phoneNumber)).getNumberType() != null) {
                        numberType = ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phoneNumber)).getNumberType();
                    }
                    // status is the same phoneType view as phoneTypeMessage, so each branch below
                    // replaces the type label set above. When the number type differs from that
                    // resource string, presence state 1 shows online and any other known state
                    // shows offline. With no presence entry, the own number counts as online only
                    // if the profile has a first name.
                    TextView status = (TextView) view.findViewById(R.id.phoneType);
                    ImageView onlineIndicator = (ImageView) view.findViewById(R.id.online_indicator);
                    if (!numberType.equals(StringUtils.getString(2131624948))) {
                        if (ContactManager.getInstance().presenceStates.get(StringUtils.normalizeNumber(phoneNumber)) != null) {
                            if (ContactManager.getInstance().presenceStates.get(StringUtils.normalizeNumber(phoneNumber)) == 1) {
                                onlineIndicator.setImageResource(R.drawable.online_indicator);
                                status.setText(StringUtils.getString(2131625532).toLowerCase());
                            } else {
                                onlineIndicator.setImageResource(R.drawable.offline_indicator);
                                status.setText(StringUtils.getString(2131625532).toLowerCase());
                            }
                        } else {
                            if (StringUtils.normalizeNumber(Common.getInstance().getAccount()).equals(StringUtils.normalizeNumber(phoneNumber))) {
                                MyInfo myInfo = Common.getInstance().getMyInfo();
                                if (myInfo != null && !TextUtils.isEmpty(myInfo.getmFname())) {
                                    onlineIndicator.setImageResource(R.drawable.online_indicator);
                                    status.setText(StringUtils.getString(2131625532).toLowerCase());
                                } else {
                                    onlineIndicator.setImageResource(0);
                                    status.setText(StringUtils.getString(2131624655).toLowerCase());
                                }
                            } else {
                                onlineIndicator.setImageResource(0);
                                status.setText(StringUtils.getString(2131624655).toLowerCase());
                            }
                        }
                    } else {
                        // When the type equals that string, no indicator is shown and the
                        // lowercased type becomes the status.
                        onlineIndicator.setImageResource(0);
                        status.setText(numberType.toLowerCase());
                    }

                    // Final copies captured by the click handler.
                    final String phone = phoneNumber;
                    final String id = contactId;
                    final CharSequence td = name;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicks are ignored while a GenericDialog is visible or within 1000
                            // ms of the last accepted click. Example: after a click accepted at
                            // 5000 ms, a tap at 5600 ms is dropped because 600 < 1000.
                            if (GenericDialog.visible || (SystemClock.elapsedRealtime() - lastClickTime < 1000)) {
                                return;
                            }
                            lastClickTime = SystemClock.elapsedRealtime();
                            boolean mine = StringUtils.normalizeNumber(Common.getInstance().getAccount()).equals(StringUtils.normalizeNumber(phone));
                            // On the own row, a saved contact with a positive id opens its
                            // details, unless the dial pad is showing. Otherwise the own profile
                            // opens with moreManager state 3.
                            if (mine) {
                                if (ContactManager.getInstance().numberContacts != null &&
                                        ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)) != null &&
                                        ContactManager.getInstance().contactsById.get(ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId()) != null &&
                                        ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId() != null &&
                                        Long.valueOf(ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId()) > 0
                                        ) {
                                    if (!DialPadAddContact.isShowing) {
                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.selectedNumber = phone;
                                        HalfPriceAndroidClientActivity.getInstance().showContactDetails(phone, id);
                                    }
                                } else {
                                    HalfPriceAndroidClientActivity.getInstance().moreManager.state = 3;
                                    HalfPriceAndroidClientActivity.getInstance().showMyProfile();
                                }
                            } else {
                                // Admin actions need the user to be the admin by normalized match,
                                // the group not disabled and a speed chat. The row must also not
                                // be the admin's own number by exact match. An unsaved number gets
                                // the add-contact sheet with mode 4; a saved one gets details, or
                                // Remove, which opens showRemoveDialog.
                                if (mAdmin != null && StringUtils.normalizeNumber(mAdmin).equals(StringUtils.normalizeNumber(Common.getInstance().getAccount()))
                                        && !adminDisabled
                                        && !(mAdmin.equals(phone)) && isSpeedChat) {
                                    if (!((ContactManager.getInstance().numberContacts != null &&
                                            ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)) != null &&
                                            ContactManager.getInstance().contactsById.get(ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId()) != null &&
                                            ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId() != null &&
                                            Long.valueOf(ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId()) > 0)
                                    )) {
                                        // selectedMember is set before either sheet opens, so a
                                        // Remove from the admin sheet acts on this row.
                                        selectedMember = StringUtils.trimNumber(phone);
                                        BottomSheet.Builder builder = new DialPadAddContactMaterialBottomSheet(getActivity());
                                        builder.title(StringUtils.getString(2131624943) + phone);
                                        builder.sheet(R.menu.menu_add_contact_dialpad);
                                        builder.listener(new DialPadAddContactMaterialBottomSheet.dialpadMaterialSheetListener(4, phone));
                                        builder.show();
                                    } else {
                                        selectedMember = StringUtils.trimNumber(phone);
                                        BottomSheet.Builder builder = new BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance());
                                        builder.title(td);
                                        builder.sheet(R.menu.menu_admin_options);
                                        builder.listener(new MenuItem.OnMenuItemClickListener() {
                                            public boolean onMenuItemClick(MenuItem item) {
                                                switch (item.getItemId()) {
                                                    case R.id.add:
                                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.selectedNumber = phone;
                                                        HalfPriceAndroidClientActivity.getInstance().showContactDetails(phone, id);
                                                        break;
                                                    case R.id.remove:
                                                        showRemoveDialog(td);
                                                        break;
                                                }
                                                return false;
                                            }
                                        });
                                        builder.show();
                                    }
                                } else {
                                    // For non-admins, saved contacts open their details. Unsaved
                                    // numbers, and any number while the dial pad shows, get an
                                    // add-contact sheet with a different menu.
                                    if (!DialPadAddContact.isShowing && (
                                            (ContactManager.getInstance().numberContacts != null &&
                                                    ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)) != null &&
                                                    ContactManager.getInstance().contactsById.get(ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId()) != null &&
                                                    ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId() != null &&
                                                    Long.valueOf(ContactManager.getInstance().numberContacts.get(StringUtils.normalizeNumber(phone)).getContactId()) > 0)
                                    )) {
                                        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.selectedNumber = phone;
                                        HalfPriceAndroidClientActivity.getInstance().showContactDetails(phone, id);
                                    } else {
                                        BottomSheet.Builder builder = new DialPadAddContactMaterialBottomSheet(getActivity());
                                        builder.title(StringUtils.getString(2131624943) + phone);
                                        builder.sheet(R.menu.menu_add_contact_new_group_dialog);
                                        builder.listener(new DialPadAddContactMaterialBottomSheet.dialpadMaterialSheetListener(4, phone));
                                        builder.show();
                                    }
                                }
                            }
                        }
                    });


                    // Only rows actually added are counted.
                    if (view != null) {
                        newMembersContainer.addView(view);
                        memberCount++;
                    }
                }
            }

            // Cleared so the static list starts empty on the next call.
            contactModels.clear();
            showMemberCount();
            // A count of zero hides the list and shows 0.
            if (memberCount > 0) {
                showMemberCount();
            } else {
                hideMembers();
            }
        } else {
            hideMembers();
        }
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
    }

    /**
     * For a speed chat without a pending delete, a non-empty cropped file takes priority: it is
     * decoded on a background thread at size 500 and set on the UI thread. Otherwise the add-photo
     * background shows when there is no groupId or photo URL, and SmsMmsUtils loads the group
     * avatar. A pending delete shows only the overlays. Other groups show the default picture with
     * the overlays, which the runnable posted by updateMemberViews then hides.
     */
    private void updatePhotoView() {
        if (isSpeedChat) {
            if (!deleteProfilePic) {
                new StringBuilder("getTempGroupFile exists :: ").append(NCEFileUtility.getTempGroupFile(false).exists());
                if (NCEFileUtility.getTempGroupFile(false).exists() && NCEFileUtility.getTempGroupFile(false).length() > 0) {
                    addPhoto.setVisibility(View.GONE);
                    addPhotoBG.setVisibility(View.GONE);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Object[] bitmap = BitmapUtils.prepareImage(NCEFileUtility.getTempGroupFile(false).getPath(), -1, null, false, 500, null);
                            // prepareImage's first array element is the bitmap; a null result sets
                            // no picture.
                            final Bitmap pic = bitmap != null ? (Bitmap) bitmap[0] : null;
                            new StringBuilder("pic :: ").append(pic);
                            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgBG.setImageBitmap(pic);
                                }
                            });
                        }
                    }).start();
                } else {
                    if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(groupPhotoUrl)) {
                        addPhotoBG.setVisibility(View.VISIBLE);
                    } else {
                        addPhotoBG.setVisibility(View.GONE);
                    }
                    SmsMmsUtils.loadAvatarWithName(imgBG, 0, isSpeedChat, groupId, groupPhotoUrl, addPhoto, true, true);
                }
            } else {
                addPhoto.setVisibility(View.VISIBLE);
                addPhotoBG.setVisibility(View.VISIBLE);
            }
        } else {
            addPhoto.setVisibility(View.VISIBLE);
            addPhotoBG.setVisibility(View.VISIBLE);
            imgBG.setImageResource(R.drawable.ic_default_pp);
        }
    }

    /**
     * Shows the list and the count text; the count's resource depends on isSpeedChat.
     */
    private void showMemberCount() {
        if (newMembersContainer != null) {
            newMembersContainer.setVisibility(View.VISIBLE);
        }
        if (membersCountField != null) {
            membersCountField.setText(VoopeeApplication.getContext().getString(isSpeedChat ? 2131624925 : 2131625004, memberCount));
        }
    }

    /**
     * Hides the list and shows a count of 0.
     */
    private void hideMembers() {
        if (newMembersContainer != null)
            newMembersContainer.setVisibility(View.GONE);
        if (membersCountField != null)
            membersCountField.setText(VoopeeApplication.getContext().getString(isSpeedChat ? 2131624925 : 2131625004, 0));
    }

    /**
     * Crops the image to a square written to the crop URI, with this fragment as the result
     * target. onActivityResult treats request code 2 as the crop result and decodes the temp group
     * file rather than the URI from Crop.getOutput.
     */
    private void beginCrop(Uri source) {
        String mimeType = VoopeeApplication.getContext().getContentResolver().getType(source);
        isPng = mimeType != null && mimeType.toLowerCase().contains("image/png");

        new StringBuilder("beginCrop:: isPNG:: ").append(isPng);
        new StringBuilder("beginCrop:: source:: ").append(source.toString());

        Crop.of(source,
                NCEFileUtility.getCropUri(false)).asSquare().start(HalfPriceAndroidClientActivity.getInstance(), this);
    }

    /**
     * Handles three request codes: 1 for the gallery pick, 2 for the crop and 3 for the camera.
     * Pick and camera results lead to beginCrop, and only the crop result puts a picture on screen
     * and sets hasChanges.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder("onActivityResult:: requestCode:: ").append(requestCode)
                .append(", resultCode:: ").append(resultCode).append(", data:: ").append(data);
        if (resultCode != Activity.RESULT_CANCELED && requestCode == 2)
            photoCropped = true;
        resultReceived = true;
        if (requestCode == 1) {
            BitmapUtils.pickerOpened = false;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Only a URI that Utils.resolveUri can resolve starts the crop, but the crop
                    // receives the original data URI. An unresolved URI leaves the flags as they
                    // were.
                    Uri gallerySrc = Utils.resolveUri(data.getData());
                    if ((gallerySrc != null)) {
                        uploadPhoto = true;
                        deleteProfilePic = false;
                        Common.getInstance().setPhotoPending(false);
                        beginCrop(data.getData());
                    }
                } else {
                    // RESULT_OK without data clears both flags and shows an error snackbar.
                    deleteProfilePic = false;
                    uploadPhoto = false;
                    SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624357));
                }
            } else {
                deleteProfilePic = false;
                uploadPhoto = false;
            }
        } else if (requestCode == 2) {
            new StringBuilder("handleCrop:: result:: ").append(data);
            Common.getInstance().setPhotoPending(false);
            BitmapUtils.pickerOpened = false;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Decodes the cropped temp group file on the UI thread at size 500; a null
                    // decode clears the image.
                    hasChanges = true;
                    addPhoto.setVisibility(View.GONE);
                    addPhotoBG.setVisibility(View.GONE);
                    Uri output = Crop.getOutput(data);
                    Object[] decoded = BitmapUtils.prepareImage(NCEFileUtility.getTempGroupFile(false).getPath(), -1, null, false, 500, null);
                    Bitmap pic = decoded != null ? (Bitmap) decoded[0] : null;
                    new StringBuilder("pic :: ").append(pic);
                    imgBG.setImageBitmap(pic);
                    new StringBuilder("handleCrop:: output:: ").append(output);
                } else {
                    // A missing result or a cancel clears the photo flags and restores the photo
                    // view from the current state.
                    deleteProfilePic = false;
                    uploadPhoto = false;
                    SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624358));
                    updatePhotoView();
                }
            } else {
                deleteProfilePic = false;
                uploadPhoto = false;
                updatePhotoView();
            }

        } else if (requestCode == 3) {
            BitmapUtils.pickerOpened = false;
            if (resultCode == Activity.RESULT_OK) {
                // Marks an upload as pending before the crop; a later crop cancel clears it again.
                Common.getInstance().setPhotoPending(false);
                deleteProfilePic = false;
                uploadPhoto = true;
                Uri imageUri = NCEFileUtility.getCameraUri(false);

                try {
                    // An IOException leaves bitmap null, so the crop then runs on the camera URI.
                    bitmap = BitmapUtils.loadScaledBitmap(HalfPriceAndroidClientActivity.getInstance(), imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The capture is re-saved as a PNG into a new file before cropping. The quality
                // value is ignored for PNG. If no file can be created or the image cannot be
                // loaded, the crop runs on the camera URI itself.
                final File capturedImageFile = BitmapUtils.createImageFile(HalfPriceAndroidClientActivity.getInstance());

                if (capturedImageFile != null && bitmap != null) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(capturedImageFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The stream is closed in finally, whether or not compress succeeded.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    imageUri = Uri.fromFile(capturedImageFile);
                }

                beginCrop(imageUri);

            } else {
                deleteProfilePic = false;
                uploadPhoto = false;
            }
        }
    }

    /**
     * Sends one updateRoom request with the name, photo, added and removed members, version,
     * groupId and muteTimer, and handles its status code. isDelGrp matters only when no pending
     * room photo is stored for this group; then it sends "" instead of null as the photo.
     */
    public final void updateRoomInfo(boolean isDelGrp) {
        // The name is null, meaning unchanged, when the field shows the default name and the
        // stored name is empty or that same default. Otherwise the trimmed field text is sent,
        // even when it equals the stored name. Example: no stored name and the default in the
        // field gives null.
        mGroupName = groupNameField.getText().toString().equals(StringUtils.getString(2131625211)) && !TextUtils.isEmpty(savedGroupName) && savedGroupName.equals(StringUtils.getString(2131625211)) ? null
                : (TextUtils.isEmpty(savedGroupName) && groupNameField.getText().toString().equals(StringUtils.getString(2131625211)) ? null : groupNameField.getText().toString().trim());
        new StringBuilder("mGroupName :: ").append(mGroupName);
        new StringBuilder("updateRoomInfo version:: ").append(mVersion);
        new StringBuilder("updateRoomInfo addedMembers:: ").append(addedMembers);
        new StringBuilder("updateRoomInfo removedMembers:: ").append(removedMembers);

        NCESpeedChatServiceImpl.getInstance().updateRoom(mGroupName != null ? mGroupName.toString() : null, !TextUtils.isEmpty(ContactManager.getInstance().pendingRoomPhotos.get(groupId)) ? ContactManager.getInstance().pendingRoomPhotos.get(groupId) : isDelGrp ? "" : null,
                addedMembers != null ? addedMembers.toString().replaceAll("\\[|\\]|\\+", "").replace(", ", "_") : null
                , removedMembers, String.valueOf(mVersion), groupId, muteTimer, new SipManager.RoomResponseListener() {
                    @Override
                    public void handleResponse(Room room) {
                        // A missing room object counts as failure: progress stops and the edit
                        // stays pending.
                        if (room == null) {
                            stopProgress();
                            hasChanges = true;
                            SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624137));
                        } else {
                            // An empty status code becomes 0 and takes the default branch.
                            int statusCode = TextUtils.isEmpty(room.statusCode) ? 0 : Integer.valueOf(room.statusCode);
                            switch (statusCode) {
                                case 200:
                                    new StringBuilder("room.getMember() :: ").append(room.members);
                                    stopProgress();
                                    // resetGroupState does not clear addedMembers or
                                    // removedMembers, so they are cleared here.
                                    // The details stay open, so they start from what was saved, as
                                    // freshly opened details do: the other members' address (what
                                    // removals are checked against, and the argument a remade view
                                    // draws from), the name the Remove dialog shows, and a new
                                    // removal list for the next edit.
                                    String[] shownMembers = groupMembers;
                                    resetGroupState();
                                    addedMembers = null;
                                    removedMembers = null;
                                    tempMembers = null;
                                    uploadPhoto = false;
                                    deleteProfilePic = false;
                                    groupMembers = shownMembers;
                                    removingNumberList = new ArrayList<>();
                                    // Example: members [111, 222, 999] with own account 999 give
                                    // the address "111;222". The removal uses exact string
                                    // equality, so an own number stored in another format stays in
                                    // the address.
                                    ArrayList<String> others = new ArrayList<>(Arrays.asList(groupMembers));
                                    others.remove(Common.getInstance().getAccount());
                                    groupAddress = TextUtils.join(";", others);
                                    getArguments().putString("groupAddress", groupAddress);
                                    // The field text becomes the current name; savedGroupName is
                                    // not updated here.
                                    mGroupName = groupNameField.getText().toString().trim();
                                    break;
                                case 404:
                                    stopProgress();
                                    // On 404 the pending photo for this group is dropped.
                                    // hasChanges is forced true only when no photo, name or mute
                                    // change is pending. The dialog then lists the added numbers.
                                    ContactManager.getInstance().pendingRoomPhotos.remove(groupId);
                                    if (!deleteProfilePic && !uploadPhoto && (savedGroupName == null
                                            || (savedGroupName != null && savedGroupName.toString().equals(groupNameField.getText().toString())))
                                            && muteTimer == null) {
                                        hasChanges = true;
                                    }
                                    new StringBuilder("showNonVoopeeDialog deleteProfilePic::").append(deleteProfilePic).append(" uploadPhoto::").append(uploadPhoto);
                                    new StringBuilder("showNonVoopeeDialog muteTimer::").append(muteTimer);
                                    // Example: [+631, +632, +633] gives "631, 632, 633", which
                                    // splits into three parts. The message is "631, 632 " plus the
                                    // andString text plus " 633" plus one suffix string. A single
                                    // "631" gives "631" plus the other suffix string, and no
                                    // additions give that suffix alone.
                                    String contacts = addedMembers == null ? "" : addedMembers.toString().replaceAll("\\[|\\]|\\+", "");
                                    String message = "";
                                    if (contacts.split(",").length > 1) {
                                        String andString = StringUtils.getString(2131624043);
                                        String allButLast = contacts.substring(0, contacts.lastIndexOf(","));
                                        String lastItem = contacts.split(",")[contacts.split(",").length - 1];
                                        message = allButLast + " " + andString + lastItem;
                                        message += StringUtils.getString(2131625507);
                                    } else {
                                        message = contacts + StringUtils.getString(2131625506);
                                    }

                                    View alertView = LayoutInflater.from(HalfPriceAndroidClientActivity.getInstance()).inflate(R.layout.alert_header_icon, null);
                                    TextView alertBodyTextView = (TextView) alertView.findViewById(R.id.message);
                                    alertBodyTextView.setText(message);
                                    TextView headerTextView = (TextView) alertView.findViewById(R.id.title);
                                    headerTextView.setText(StringUtils.getString(2131625421));
                                    alertView.findViewById(R.id.icon).setVisibility(View.GONE);
                                    headerTextView.setVisibility(View.VISIBLE);
                                    new AlertDialog.Builder(HalfPriceAndroidClientActivity.getInstance()).setView(alertView)
                                            .setPositiveButton(StringUtils.getString(2131624907).toUpperCase(), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {
                                                    // OK drops the additions and rebuilds groupMembers
                                                    // from groupAddress, appending the own number under
                                                    // the same rule as updateMemberViews. It then
                                                    // redraws only the rows.
                                                    String phoneNumber = Common.getInstance().getAccount();
                                                    addedMembers = null;
                                                    tempMembers = null;
                                                    if (!adminDisabled || (mAdmin != null && mAdmin.equals(phoneNumber))) {
                                                        groupAddress = !TextUtils.isEmpty(groupAddress) ? groupAddress + (isSpeedChat ? ";" + phoneNumber : "") : phoneNumber;
                                                    }
                                                    groupMembers = groupAddress != null ? groupAddress.split(";") : new String[]{};
                                                    updateMemberViews(true);
                                                }
                                            }).show();
                                    break;
                                case 400:
                                    stopProgress();
                                    // On 400 the room's version replaces mVersion so a retry is
                                    // sent with it; the edit stays pending.
                                    updateVersion(room);
                                    hasChanges = true;
                                    SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624137));
                                    break;
                                default:
                                    stopProgress();
                                    // Any other code drops the pending photo for this group and
                                    // keeps the edit pending.
                                    ContactManager.getInstance().pendingRoomPhotos.remove(groupId);
                                    hasChanges = true;
                                    SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624137));
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server to sync the room at the current version behind a non-cancelable progress
     * dialog. A 200 resets the static edit state, and a 400 adopts the room's version and shows an
     * error. No room, or any other code, shows the same error. A 30-second timer shows it too if
     * no response stops the timer first.
     */
    public final void syncRoomInfo() {
        progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "",
                StringUtils.getString(2131624779), true, false);
        progressDialog.setCancelable(false);
        NCESpeedChatServiceImpl.getInstance().syncRoom(groupId, String.valueOf(mVersion), new SipManager.RoomResponseListener() {
            @Override
            public void handleResponse(Room room) {
                if (room == null) {
                    stopProgress();
                    SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624770));
                } else {
                    int statusCode = TextUtils.isEmpty(room.statusCode) ? 0 : Integer.valueOf(room.statusCode);
                    switch (statusCode) {
                        case 200:
                            stopProgress();
                            resetGroupState();
                            break;
                        case 400:
                            stopProgress();
                            updateVersion(room);
                            SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624770));
                            break;
                        default:
                            stopProgress();
                            SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624770));
                            break;
                    }
                }
            }
        });
        countDownTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
            }

            @Override
            public final void onFinish() {
                stopProgress();
                SnackBarManager.show(editParticipantsParent, StringUtils.getString(2131624770));
            }
        };
        countDownTimer.start();
    }

    /**
     * Keeps the current version when the room's version is empty; for example, "7" sets 7.
     */
    public final void updateVersion(Room room) {
        mVersion = TextUtils.isEmpty(room.version) ? mVersion : Integer.valueOf(room.version);
        new StringBuilder("updateVersion version:: ").append(mVersion);
    }

    /**
     * Leaves groupAddress and contactModels as they are. Being static, it cannot reach instance
     * fields such as muteTimer.
     */
    public static void resetGroupState() {
        deleteProfilePic = false;
        groupMembers = null;
        mGroupName = null;
        hasChanges = false;
        groupMembers = null;
        tempMembers = null;
        removingNumberList = null;
        uploadPhoto = false;
        deleteProfilePic = false;
    }

    /**
     * Cancelling the timer first stops onFinish from reporting a failure after a response has
     * arrived. When a local profile exists, this group's entry is also dropped from its room
     * transaction map.
     */
    public final void stopProgress() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (SipManager.getInstance() != null && HalfPriceService.localProfile != null) {
            HalfPriceService.localProfile.getRoomTransactionMap().remove(groupId);
        }
    }

    /**
     * Reacts only to user touches on the mute switch, and consumes the flag. Switching on opens
     * the options dialog when the user may change mute, using the same admin rule as onCreateView.
     * Switching off sets muteTimer to "0", so saveChanges sends an unmute.
     */
    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
        if ((compoundButton == muteToggle) && muteToggled) {
            muteToggled = false;
            if (muteToggle.isChecked()) {
               if (!adminDisabled || (!TextUtils.isEmpty(mAdmin) && StringUtils.normalizeNumber(Common.getInstance().getAccount()).equals(StringUtils.normalizeNumber(mAdmin)))) {
                   setupOptionsDialog();
                   ArrayList<String> options = new ArrayList<>();
                   new StringBuilder("showMuteDialog muteTimer::").append(muteTimer).append(" muteDuration::").append(muteDuration);
                   // With no earlier choice (null or "0") and no active mute, the five duration
                   // options are listed; otherwise only optionOff is listed.
                   if ((muteTimer == null || muteTimer.equals("0")) && muteDuration == 0) {
                       options.add(option15Min);
                       options.add(option30Min);
                       options.add(option1Hour);
                       options.add(option2Hours);
                       options.add(optionForever);
                   } else {
                       options.add(optionOff);
                   }
                   optionsAdapter = new ListviewOptionAdapter(HalfPriceAndroidClientActivity.getInstance(), options);
                   optionsList.setAdapter(optionsAdapter);
                   optionsDialog.show();
               }
            } else {
                tvMuteLabel.setText(StringUtils.getString(2131623992));
                muteTimer = "0";
                muteDuration = 0;
            }
        }
    }

    /**
     * Maps the tapped label to muteTimer in seconds and to a time for the label. Example:
     * option15Min gives "900" and now plus 15 minutes on the device clock, shown through the
     * format string. optionForever gives "1", and optionOff gives "0" and clears muteDuration.
     * Every pick sets hasChanges, but nothing is sent until saveChanges.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String item = optionsAdapter.items.get(i);
        Calendar cal = Calendar.getInstance();
        hasChanges = true;
        if (item.equals(option15Min)) {
            muteTimer = "900";
            cal.add(Calendar.MINUTE, 15);
        } else if (item.equals(option30Min)) {
            muteTimer = "1800";
            cal.add(Calendar.MINUTE, 30);
        } else if (item.equals(option1Hour)) {
            muteTimer = "3600";
            cal.add(Calendar.HOUR, 1);
        } else if (item.equals(option2Hours)) {
            muteTimer = "7200";
            cal.add(Calendar.HOUR, 2);
        } else if (item.equals(optionForever)) {
            muteTimer = "1";
        } else if (item.equals(optionOff)) {
            muteTimer = "0";
            muteDuration = 0;
        }
        if (muteTimer.equals("0")) {
            tvMuteLabel.setText(StringUtils.getString(2131623992));
        } else if (muteTimer.equals("1")) {
            tvMuteLabel.setText(StringUtils.getString(2131623993));
        } else {
            tvMuteLabel.setText(String.format(StringUtils.getString(2131625238), timeFormat.format(cal.getTime())));
        }
        optionsDialog.dismiss();
    }

}
