/*
 * Runs the group info screen, used both to create a group and to view, edit or leave an existing
 * one; an empty groupId selects creation. Arguments fill static fields, and for an existing group
 * the presenter fetches the group info and reports back through the contract methods:
 * showGroupMember builds member and admin rows, showGroupSettings sets the switches, and
 * initAdminView applies the admin role. Name, description, photo and added members arrive as
 * MoodsGroupEvent posts on the default EventBus, and camera or gallery images go through a square
 * crop. createOrUpdateGroup sends the collected state, and the static fields are reset after a
 * successful create or update and in onDestroyView, so the next screen starts from empty state.
 */
package ph.privivex.nce.moods.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cocosw.bottomsheet.BottomSheet;
import com.obladex.mediachooser.activity.HomeScreenMediaChooser;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.MaterialAlertDialogManager;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.messages.dialogs.GroupNameEdit;
import ph.privivex.nce.moods.component.DaggerMoodsGroupInfoComponent;
import ph.privivex.nce.moods.contract.MoodsGroupInfoContract;
import ph.privivex.nce.moods.event.MoodsGroupEvent;
import ph.privivex.nce.moods.model.MoodsCreateGroupResponse;
import ph.privivex.nce.moods.model.MoodsGroupMember;
import ph.privivex.nce.moods.model.MoodsGroupModel;
import ph.privivex.nce.moods.model.MoodsGroupSettingsResponse;
import ph.privivex.nce.moods.model.MoodsSetGroupSettingsModel;
import ph.privivex.nce.moods.model.MoodsUpdateGroupResponse;
import ph.privivex.nce.moods.module.MoodsGroupInfoModule;
import ph.privivex.nce.moods.presenter.MoodsGroupInfoPresenter;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.moods.view.MoodsManager;

import rx.Subscription;

/**
 * Implements the contract view so the injected presenter can push results back into it. Most group
 * state sits in static fields, so it is shared by every instance and readable through the class
 * name. It stays until onDestroyView, showCreatedGroup or showUpdatedGroup resets it.
 */
public class MoodsGroupInfoFragment extends OptimizedFragment implements MoodsGroupInfoContract.View {
    public final String simpleName = this.getClass().getSimpleName();
    @Inject
    public MoodsGroupInfoPresenter presenter;
    /**
     * Settings sent as a string in create and update requests. onActivityCreated resets it to
     * allow posting 1 and silence 0. showGroupSettings then loads the server values into it, and
     * the two switches rewrite it.
     */
    public MoodsSetGroupSettingsModel groupSettings;
    /**
     * Snapshot of the group as it was passed in the arguments, with title and description escaped.
     * It is posted as the first model of GROUP_CREATED and GROUP_UPDATED events, next to the new
     * model. It is built only when arguments exist.
     */
    public MoodsGroupModel groupModel;
    public EventBus eventBus;
    /**
     * Kept so releaseResources can unsubscribe a pending create request when the view goes away.
     */
    public Subscription createGroupSubscription;
    public Subscription updateSubscription;
    /**
     * A single static dialog shared by every screen state. Before a new one is shown, the code
     * checks that no dialog is already showing, which stops duplicate requests from stacking
     * dialogs.
     */
    public static ProgressDialog progressDialog;
    /**
     * Null or empty means creation mode. onActivityCreated, createOrUpdateGroup, showError,
     * setupToolbar and createPhotoSheet all branch on this test. Resets write an empty string,
     * which again means creation.
     */
    public static String groupId;
    public static String groupTitle;
    public static String groupImg;
    public static String groupDesc;
    /**
     * Set by initAdminView from the server result and forced true when creating. It controls the
     * add-member row, the admin settings block and which settings string an update sends.
     */
    public static boolean isAdmin;
    /**
     * Set true when the photo is removed and back to false when a new cropped image arrives.
     * isUnchanged counts it as a change.
     */
    public static boolean photoChanged;
    /**
     * The decoded cropped image. onActivityCreated shows it again in creation mode if it is still
     * set.
     */
    public static Bitmap groupBitmap;
    /**
     * Normalized numbers of the current members, excluding the user's own number. It is passed to
     * the contact picker when adding members and sent as the member list when a group is created.
     */
    public static List<String> groupMemberNumbers;
    /**
     * Numbers added during this session, from MEMBERS_ADDED events and from demoted admins, sent
     * on update. Duplicates are removed when members are added.
     */
    public static List<String> addedMemberNumbers = new ArrayList<>();
    /**
     * Numbers removed during this session, sent on update. removeMemberView creates it when null.
     */
    public static List<String> removedMemberNumbers;
    /**
     * Members handed to presenter.processMembers. onEvent clears it and refills it with only the
     * newly added numbers. Creation requires it to be non-empty.
     */
    public static List<MoodsGroupMember> groupMembers;
    private static String adminViewLog;
    private static boolean isPng;
    /**
     * Normalized admin numbers. showGroupMember fills it when insertInAdminList is set, and
     * demoteAdmin removes from it. Before a create, the user's own number is added as it is
     * returned by getUserNumber.
     */
    public static List<String> adminNumbers = new ArrayList<>();
    /**
     * Server value of the members-may-post setting, kept as a baseline for isUnchanged. The
     * default of 1 matches the initial value of groupSettings.
     */
    private int allowMembersToPost = 1;
    public long timestamp = 0;
    /**
     * Dispatches on the identity of the clicked view. Every branch returns false.
     */
    public View.OnClickListener clickListener = new ClickGuard.GuardedOnClickListener() {
        @Override
        public final boolean onGuardedClick(View v) {
            // Flags the contact manager for group use and opens the recipient picker with the
            // current member numbers, then shows the contacts page and updates the FAB for the new
            // state. onEvent's MEMBERS_ADDED branch later removes the recipient fragment.
            if (v == addMember) {
                new StringBuilder("groupId:").append(groupId).append(", groupMemberNumbers: ").append(groupMemberNumbers);
                ContactManager.fromMoodsGroup = true;
                HalfPriceAndroidClientActivity.getInstance().messagesManager.showRecipient("", 8, "", groupMemberNumbers, "", false);
                HalfPriceAndroidClientActivity.getInstance().showContactsPage();
                fabButtonManager.updateFabForState();
            } else if (v == groupPhoto) {
                // The sheet is rebuilt on each click so its menu matches the current groupId and
                // groupImg. For example, after the photo is removed, groupImg is null and the
                // sheet without the remove item is built.
                createPhotoSheet();
                photoSheet.show();
            } else if (v == groupName) {
                // Reuses the existing GroupNameEdit instance when there is one, and shows it only
                // if it is not already added, so a second tap cannot add it twice. The tag
                // "moods-group" tells a name edit apart from the description edit below. onEvent
                // applies NAME_UPDATED values to groupTitle.
                GroupNameEdit dialog = GroupNameEdit.getInstance() != null ? GroupNameEdit.getInstance() :  new GroupNameEdit();
                dialog.setPendingText(groupName.getText().toString());

                if (!dialog.isAdded()) {
                    dialog.setCancelable(false);
                    dialog.show(getChildFragmentManager(), "moods-group");
                }
            } else if (v == groupDescription) {
                GroupNameEdit dialog = GroupNameEdit.getInstance() != null ? GroupNameEdit.getInstance() :  new GroupNameEdit();
                dialog.setPendingText(groupDescription.getText().toString());

                if (!dialog.isAdded()) {
                    dialog.setCancelable(false);
                    dialog.show(getChildFragmentManager(), "group-desc");
                }
            } else if (v == leaveButton) {
                // Connectivity is checked once before the confirmation dialog and again when it is
                // confirmed, because the connection can change while the dialog is open.
                if (NetworkUtils.isConnected(getContext())) {
                    new AlertDialog.Builder(HalfPriceAndroidClientActivity.getInstance())
                            .setMessage(StringUtils.getString(2131624543))
                            .setPositiveButton(StringUtils.getString(2131624907), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {
                                        // The leave request is sent only with arguments present
                                        // and no progress dialog already showing, so a repeated
                                        // confirm cannot send a second request. The presenter is
                                        // passed as the callback for the result.
                                        if (getArguments() != null) {
                                            if (progressDialog == null || !progressDialog.isShowing()) {
                                                progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "", StringUtils.getString(2131624963), true, false);
                                                progressDialog.setCancelable(false);
                                                presenter.moodsService.leaveGroup(groupId, null, presenter);
                                            }
                                        }
                                    } else {
                                        // The no-internet dialog uses the fragment's context,
                                        // falling back to the activity instance. Its title is a
                                        // static field set through the class, and the negative
                                        // button text is set empty.
                                        GenericMaterialDialog noInternetDialog = new GenericMaterialDialog((getContext() != null ? getContext() : HalfPriceAndroidClientActivity.getInstance()))
                                                        .setDialogType(11);
                                        GenericMaterialDialog.title = StringUtils.getString(2131624879);
                                        noInternetDialog.positiveText = StringUtils.getString(2131624907);
                                        noInternetDialog.negativeText = "";
                                        noInternetDialog.setIcon(2131232522)
                                                        .setMessage(StringUtils.getString(2131624878))
                                                        .show();
                                    }
                                }
                            })
                            .setNegativeButton(StringUtils.getString(2131624107), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    MaterialAlertDialogManager.showNoConnection(HalfPriceAndroidClientActivity.getInstance());
                }
            }
            return false;
        }
    };

    /**
     * The view fields below are bound by ButterKnife in onCreateView and are null before that.
     * Every code path that touches them runs from onActivityCreated onward.
     */
    @BindView(R.id.addMember)
    LinearLayout addMember;
    @BindView(R.id.group_photo)
    ImageView groupPhoto;
    @BindView(R.id.addPhoto)
    TextView addPhoto;
    @BindView(R.id.addPhotoBg)
    View addPhotoBg;
    /**
     * Holds one row per non-admin member. Each row is tagged with the member's user string, and
     * removeMemberView looks rows up by that tag. Its child count feeds the member label and the
     * progress check in showGroupMember.
     */
    @BindView(R.id.memberList)
    public LinearLayout memberList;
    @BindView(R.id.groupNameText)
    TextView groupName;
    @BindView(R.id.groupDescription)
    TextView groupDescription;
    @BindView(R.id.leaveButton)
    Button leaveButton;
    @BindView(R.id.tv_header_admin_settings)
    TextView tv_header_admin_settings;
    @BindView(R.id.settingsDescription)
    TextView settingsDescription;
    @BindView(R.id.muteParent)
    LinearLayout muteParent;
    @BindView(R.id.sc_silence)
    SwitchCompat sc_silence;
    @BindView(R.id.sc_members_post)
    SwitchCompat sc_members_post;
    @BindView(R.id.memberLabel)
    TextView memberLabel;
    @BindView(R.id.adminLabel)
    TextView adminLabel;
    /**
     * Holds one row per admin, tagged the same way as member rows. demoteAdmin removes rows by
     * tag, and its child count is compared with the activity's admin count.
     */
    @BindView(R.id.adminList)
    public LinearLayout adminListView;
    @BindView(R.id.tvAddMember)
    TextView tvAddMember;
    @BindView(R.id.tv_settings)
    TextView tv_settings;
    @BindView(R.id.rl_settings)
    RelativeLayout rl_settings;
    @BindView(R.id.tv_header_notif)
    TextView tv_header_notif;
    @BindView(R.id.ll_admin_settings)
    LinearLayout ll_admin_settings;
    @BindView(R.id.ll_group_settings)
    LinearLayout ll_group_settings;
    /**
     * The three managers are created in onActivityCreated. fabButtonManager is used later by
     * onResume and by the add-member click.
     */
    private ToolbarManager toolbarManager;
    private FabButtonManager fabButtonManager;
    private AvatarManager avatarManager;
    /**
     * Rebuilt by createPhotoSheet, and shown when the photo is clicked.
     */
    private BottomSheet.Builder photoSheet;
    private String initialName, initialDescription;
    /**
     * Server value of the user's silence setting, stored as a baseline for isUnchanged.
     */
    private int silenceGroup;
    /**
     * Set true in showUpdatedGroup and back to false in releaseResources.
     */
    private boolean groupUpdated;
    /**
     * Marks unsaved edits. It is set by any activity result and by name or description events that
     * change the value, and cleared in releaseResources. isUnchanged reads it.
     */
    public boolean hasChanges = false;
    /**
     * groupInfoSubscription holds the getGroupInfo request so releaseResources can cancel it.
     */
    private Subscription groupInfoSubscription, pendingSubscription;

    /**
     * Injection has to happen here, before onActivityCreated uses presenter.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The module is built with this fragment, and the component injects the presenter field.
        DaggerMoodsGroupInfoComponent.builder()
                .moodsGroupInfoModule(new MoodsGroupInfoModule(this))
                .build()
                .inject(this);
    }

    /**
     * Binding here, before onActivityCreated, is what makes the annotated view fields usable
     * there.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(2131427414, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * Does all screen setup: it reads the arguments, registers for events, sets default settings
     * and visibility, loads an existing group or seeds a new one, and then wires the listeners and
     * the toolbar.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both the static fields and the initial values come from the same argument keys.
        // groupModel keeps the escaped "before" copy used in later events.
        Bundle args = getArguments();
        if (args != null) {
            groupTitle = args.getString("groupName");
            initialName = args.getString("groupName");
            groupId = args.getString("groupId");
            groupImg = args.getString("groupImg");
            groupDesc = args.getString("groupDesc");
            initialDescription = args.getString("groupDesc");

            groupModel = new MoodsGroupModel();
            groupModel.setId(groupId);
            groupModel.setTitle(MoodsStringUtil.escape(groupTitle));
            groupModel.setDescription(MoodsStringUtil.escape(groupDesc));
            groupModel.setPhotoUrl(groupImg);
        }

        new StringBuilder("mGroupName :: ").append(groupTitle);

        // Registration is guarded because onResume also registers, and EventBus throws if the same
        // subscriber registers twice.
        eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // The lists are created only when null, so lists left by an earlier instance are reused.
        // onDestroyView replaces them with empty lists.
        if (groupMembers == null) {
            groupMembers = new ArrayList<>();
        }

        if (groupMemberNumbers == null) {
            groupMemberNumbers = new ArrayList<>();
        }

        // With these defaults and the baselines at 1 and 0, the settings part of isUnchanged holds
        // until server settings arrive.
        groupSettings = new MoodsSetGroupSettingsModel();
        groupSettings.setALLOW_MEMBERS_TO_POST(1);
        groupSettings.setSILENCE_GROUP(0);
        new StringBuilder("groupSettings init :: ").append(groupSettings.toString());

        tv_header_notif.setTextColor(ContextCompat.getColor(HalfPriceAndroidClientActivity.getInstance(), Common.getThemeColorRes()));
        tv_header_admin_settings.setTextColor(ContextCompat.getColor(HalfPriceAndroidClientActivity.getInstance(), Common.getThemeColorRes()));

        // Default visibility before the mode is known. The settings description, the mute block
        // and the settings text stay hidden, while photo prompts, lists and the admin label are
        // shown.
        settingsDescription.setVisibility(View.GONE);
        muteParent.setVisibility(View.GONE);
        addPhoto.setVisibility(View.VISIBLE);
        addPhotoBg.setVisibility(View.VISIBLE);
        tv_settings.setVisibility(View.GONE);
        groupDescription.setVisibility(View.VISIBLE);
        rl_settings.setVisibility(View.VISIBLE);
        memberList.setVisibility(View.VISIBLE);
        adminListView.setVisibility(View.VISIBLE);
        adminLabel.setVisibility(View.VISIBLE);

        // Existing group
        if (!TextUtils.isEmpty(groupId)) {
            // Existing group: the leave button gets its text. The add-member row depends on the
            // static isAdmin, which initAdminView updates once the server answers.
            leaveButton.setText(StringUtils.getString(2131624541).toUpperCase());
            addMember.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

            new StringBuilder("loading mGroupPhoto :: ").append(groupImg);
            // The image is loaded twice. The first request cross-fades a drawable in. The second
            // loads a bitmap at 100 dp square with a placeholder, and when it is ready it replaces
            // the image. On failure it shows the error drawable it is given.
            if (!TextUtils.isEmpty(groupImg)) {
                GlideApp.with(HalfPriceAndroidClientActivity.getInstance()).load(groupImg).transition(DrawableTransitionOptions.withCrossFade())
                        .into(groupPhoto);

                /* bitmap */
                GlideApp.with(HalfPriceAndroidClientActivity.getInstance())
                        .asBitmap()
                        .load(groupImg)
                        .placeholder(2131232426)
                        .override(Utils.dpToPx(100), Utils.dpToPx(100))
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource,
                                                        Transition<? super Bitmap> transition) {
                                groupPhoto.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadFailed(
                                    @Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                groupPhoto.setImageDrawable(errorDrawable);
                            }
                        });
            } else {
                // Without an image URL, the placeholder drawable is shown at once.
                groupPhoto.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131232426));
            }

            // The progress dialog opened here is dismissed in showGroupMember once both lists
            // reach the activity's member and admin counts, or in showError.
            if (NetworkUtils.isConnected(getContext())) {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "", StringUtils.getString(2131624963), true, false);
                    progressDialog.setCancelable(false);
                }
                // The subscription is kept so releaseResources can cancel the fetch if the view is
                // destroyed first.
                groupInfoSubscription = presenter.moodsService.getGroupInfo(groupId, presenter);

            } else {
                MaterialAlertDialogManager.showNoConnection(HalfPriceAndroidClientActivity.getInstance());
            }

        } else { //GROUP CREATION ONLY
            // Creation mode: there is nothing to leave, and the creator is always an admin of the
            // new group.
            leaveButton.setVisibility(View.GONE);
            isAdmin = true;

            // Shows a bitmap already cropped earlier in this session, before a view recreation.
            if (groupBitmap != null) {
                groupPhoto.setImageBitmap(groupBitmap);
            }

            // Seeds the member list with only the user's own normalized number. The presenter is
            // called with the first flag true, whereas onEvent passes false, true, false for added
            // members.
            List<MoodsGroupMember> data = new ArrayList<>();
            MoodsGroupMember creator = new MoodsGroupMember();
            creator.setUser(StringUtils.normalizeNumber(Common.getInstance().getUserNumber()));
            data.add(creator);
            presenter.processMembers(data, true, false, false);
        }

        // An empty title or description shows a hint instead of text.
        if (!TextUtils.isEmpty(groupTitle)) {
            groupName.setText(groupTitle);
        } else {
            groupName.setHint(StringUtils.getString(2131624483));
        }

        if (!TextUtils.isEmpty(groupDesc)) {
            groupDescription.setText(groupDesc);
        } else {
            groupDescription.setHint(StringUtils.getString(2131624482));
        }

        memberLabel.setText(StringUtils.getString(2131625341));
        tvAddMember.setText(StringUtils.getString(2131625303));

        // Admin settings are shown only to admins. In the existing-group path this uses the
        // current static value until initAdminView runs.
        ll_admin_settings.setVisibility(isAdmin ? View.VISIBLE : View.GONE);

        new StringBuilder("groupId :: ").append(groupId);
        // One guarded listener serves all five clickable views and tells them apart by identity.
        groupName.setOnClickListener(clickListener);
        groupDescription.setOnClickListener(clickListener);
        addMember.setOnClickListener(clickListener);
        groupPhoto.setOnClickListener(clickListener);
        leaveButton.setOnClickListener(clickListener);

        fabButtonManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();

        avatarManager = new AvatarManager();

        // Built once here. The photo click rebuilds it so the current photo state is reflected.
        createPhotoSheet();

        // Static and reads only static fields, so it uses the groupId and groupTitle just loaded.
        setupToolbar();
    }

    /**
     * Handles three request codes: 1 is a picked gallery image that is sent on to cropping, 2 is a
     * crop result that is decoded into groupBitmap, and REQUEST_CAPTURE is a camera shot that is
     * re-saved and then cropped. hasChanges is set for every result, including cancelled ones.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hasChanges = true;

        new StringBuilder("onActivityResult:: requestCode:: ").append(requestCode).append(", resultCode:: ").append(resultCode)
                .append(", data:: ").append(data);

        // A picked image is cropped only when its URI resolves to a path. OK with null data shows
        // a snackbar instead.
        if (requestCode == 1) {
            BitmapUtils.isScaling = false;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String path = Utils.getPath(data.getData());
                    if (path != null) {
                        Common.getInstance().setLockOnResume(false);
                        beginCrop(data.getData());
                    }
                } else {
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624357));
                }
            }
        } else if (requestCode == 2) {
            // Crop result. The scaling flag is cleared and setLockOnResume is turned off whatever
            // the result code.
            new StringBuilder("handleCrop:: result:: ").append(data);
            Common.getInstance().setLockOnResume(false);
            BitmapUtils.isScaling = false;

            // The bitmap is decoded from the temp group file path, not from the URI returned by
            // Crop.getOutput, which is only logged. If prepareImage returns null, groupBitmap
            // becomes null and the image view is cleared.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A new image replaces any earlier removal, so photoChanged goes back to false
                    // and the add-photo prompt is hidden.
                    photoChanged = false;
                    addPhoto.setVisibility(View.GONE);
                    addPhotoBg.setVisibility(View.GONE);

                    final Uri uri = Crop.getOutput(data);

                    Object pic[] = BitmapUtils.prepareImage(NCEFileUtility.getTempGroupFile(true).getPath(), -1, null, false, 500, null);
                    groupBitmap = pic != null ? (Bitmap) pic[0] : null;
                    new StringBuilder("pic :: ").append(groupBitmap);

                    groupPhoto.setImageBitmap(groupBitmap);

                    new StringBuilder("handleCrop:: output:: ").append(uri);
                } else {
                    // OK without data: the error snackbar is shown, but a non-empty temp file from
                    // an earlier crop is still loaded.
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624358));

                    new StringBuilder("getTempGroupFile exists :: ").append(NCEFileUtility.getTempGroupFile(true).exists());
                    if (NCEFileUtility.getTempGroupFile(true).exists() && NCEFileUtility.getTempGroupFile(true).length() > 0) {

                        // Load the already written temp file off the main thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Object pic[] = BitmapUtils.prepareImage(NCEFileUtility.getTempGroupFile(true).getPath(), -1, null, false, 500, null);
                                final Bitmap bitmap = pic != null ? (Bitmap) pic[0] : null;
                                // Decoding runs on a worker thread, while the view and field
                                // updates are posted back to the UI thread.
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        photoChanged = false;
                                        addPhoto.setVisibility(View.GONE);
                                        addPhotoBg.setVisibility(View.GONE);

                                        groupBitmap = bitmap;
                                        groupPhoto.setImageBitmap(groupBitmap);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            // Camera result. The photo was written to the camera URI that launchCamera passed as
            // EXTRA_OUTPUT.
            BitmapUtils.isScaling = false;

            if (resultCode == Activity.RESULT_OK) {
                Common.getInstance().setLockOnResume(false);
                Uri tempUri = NCEFileUtility.getCameraUri(true);
                Bitmap pic = null;

                try {
                    // Loading failure is only printed. pic then stays null and cropping starts
                    // from the camera URI itself.
                    pic = BitmapUtils.loadScaledBitmap(HalfPriceAndroidClientActivity.getInstance(), tempUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                File cameraFile = BitmapUtils.createImageFile(HalfPriceAndroidClientActivity.getInstance());
                if (cameraFile != null && pic != null) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(cameraFile);
                        // For PNG, the quality value 100 is ignored because the format is
                        // lossless.
                        pic.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The image is written out again as a PNG file and cropping starts from that
                    // file. If no file could be created or the image could not be loaded,
                    // cropping starts from the camera uri itself.
                    tempUri = Uri.fromFile(cameraFile);
                }
                beginCrop(tempUri);
            }
        }
    }

    /**
     * Releases subscriptions and event registration, then resets every static field. A later
     * screen with no arguments then sees an empty groupId and opens in creation mode.
     */
    @Override
    public void onDestroyView() {
        releaseResources();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        groupId = "";
        groupTitle = "";
        groupDesc = "";
        groupImg = "";
        isAdmin = false;
        adminViewLog = "";
        isPng = false;
        photoChanged = false;
        groupBitmap = null;
        groupMembers = new ArrayList<>();
        groupMemberNumbers = new ArrayList<>();
        addedMemberNumbers = new ArrayList<>();
        removedMemberNumbers = new ArrayList<>();
        adminNumbers = new ArrayList<>();
        groupMemberNumbers = new ArrayList<>();
        super.onDestroyView();
    }

    /**
     * Each subscription is cancelled and nulled only if still active. The event bus is left, by this
     * view and its presenter, so no event reaches a destroyed view.
     */
    public final void releaseResources() {
        // Only dismisses the dialog; onDestroyView also nulls the static reference afterwards.
        if (progressDialog != null) progressDialog.dismiss();
        hasChanges = false;

        // The presenter is unregistered from the same bus here as well, next to this fragment.
        if (eventBus != null) {
            eventBus.unregister(this);
            eventBus.unregister(presenter);
        }

        if (createGroupSubscription != null && !createGroupSubscription.isUnsubscribed()) {
            createGroupSubscription.unsubscribe();
            createGroupSubscription = null;
        }

        if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
            updateSubscription = null;
        }

        if (groupInfoSubscription != null && !groupInfoSubscription.isUnsubscribed()) {
            groupInfoSubscription.unsubscribe();
            groupInfoSubscription = null;
        }

        if (pendingSubscription != null && !pendingSubscription.isUnsubscribed()) {
            pendingSubscription.unsubscribe();
            pendingSubscription = null;
        }

        // Cleared together with hasChanges, so a fresh view starts without pending flags.
        groupUpdated = false;
    }

    public static void clearViewState() {
    }

    /**
     * Reapplies theme, toolbar mode, bottom bar and FAB each time the screen resumes in the group
     * info state. It also re-registers for events if they were unregistered.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Acts only while the activity reports page 4 and state STATE_GROUP_INFO. On any other page the toolbar,
        // bottom navigation and FAB are left alone.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4 && HalfPriceAndroidClientActivity.getInstance().moodsManager.currentState == MoodsManager.STATE_GROUP_INFO) {
            if (!eventBus.isRegistered(this)) eventBus.register(this);

            Common.getInstance();
            Common.applyTheme(HalfPriceAndroidClientActivity.getInstance());

            // Resumes the shared avatar fetcher before member rows need avatars.
            VoopeeApplication.avatarFetcher.setPaused(false);
            HalfPriceAndroidClientActivity.getInstance().moodsManager.currentState = MoodsManager.STATE_GROUP_INFO;

            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4 && HalfPriceAndroidClientActivity.getInstance().moodsManager.currentState == MoodsManager.STATE_GROUP_INFO) {
                // Hides the activity's main views, switches the toolbar to up navigation,
                // refreshes the options menu and hides the bottom bar.
                HalfPriceAndroidClientActivity.getInstance().hideMainViews();
                HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(true);
                HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();

                HalfPriceAndroidClientActivity.getInstance().bottomBar.setVisibility(View.GONE);
                Common.getInstance();
                Common.applyTheme(HalfPriceAndroidClientActivity.getInstance());

                fabButtonManager.updateFabForState();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public static void clearPendingState() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Both switches share this handler. Each change rebuilds both settings: the changed switch
     * supplies isChecked and the other is read from its own state. Only the local model changes;
     * the values are sent later by createOrUpdateGroup or submitGroupSettings.
     */
    @OnCheckedChanged({R.id.sc_silence, R.id.sc_members_post})
    public void ChangeSwitchCompatListener(CompoundButton sc, boolean isChecked) {
        if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {

            // Guards against a null model, for example when a switch fires before
            // onActivityCreated has set it.
            if (groupSettings == null) groupSettings = new MoodsSetGroupSettingsModel();
            switch (sc.getId()) {
                case R.id.sc_members_post:
                    groupSettings.setALLOW_MEMBERS_TO_POST(isChecked ? 1 : 0);
                    groupSettings.setSILENCE_GROUP(!sc_silence.isChecked() ? 0 : 1);
                    break;
                case R.id.sc_silence:
                    groupSettings.setALLOW_MEMBERS_TO_POST(!sc_members_post.isChecked() ? 0 : 1);
                    groupSettings.setSILENCE_GROUP(!isChecked ? 0 : 1);
                    break;
            }
            new StringBuilder("groupSettings :: ").append(groupSettings.toString());

        } else {
            // When offline, groupSettings is left as it is and a long snackbar is shown.
            Snackbar.make(HalfPriceAndroidClientActivity.getInstance().getWindow().getDecorView().findViewById(android.R.id.content), StringUtils.getString(2131624847), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Records a member's number and adds its row to the member or admin list. It dismisses the
     * progress dialog once both lists hold at least the counts the activity expects.
     */
    @Override
    public final void showGroupMember(final MoodsGroupMember member, List<String> groupMemNos, RelativeLayout memberLayout, boolean isAdminList, boolean insertInAdminList) {
        new StringBuilder("groupId:").append(groupId).append(", groupMemberNumbers: ").append(groupMemNos);
        // The normalized number is added once, and never for the user's own number. A null layout
        // still records the number but adds no row.
        if (groupMemberNumbers != null && !groupMemberNumbers.contains(StringUtils.normalizeNumber(member.getUser()))) {

            if (!StringUtils.normalizeNumber(member.getUser()).equals(StringUtils.normalizeNumber(Common.getInstance().getUserNumber()))) {
                groupMemberNumbers.add(StringUtils.normalizeNumber(member.getUser()));
            }
        }

        if (memberLayout != null) {
            if (!isAdminList) {
                memberList.addView(memberLayout);
                memberLayout.setTag(member.getUser());

                // The label shows the current row count, so it grows by one per row added.
                memberLabel.setText(String.format(StringUtils.getString(2131625240), memberList.getChildCount()));
            } else {
                if (insertInAdminList) {
                    // An admin row adds its number to adminNumbers only when insertInAdminList is
                    // set and the number is not already there.
                    if (adminNumbers != null && !adminNumbers.contains(StringUtils.normalizeNumber(member.getUser()))) {
                        adminNumbers.add(StringUtils.normalizeNumber(member.getUser()));
                    }
                }

                adminListView.addView(memberLayout);
                memberLayout.setTag(member.getUser());

                adminLabel.setText(String.format(StringUtils.getString(2131624033), adminListView.getChildCount()));
            }
        }

        new StringBuilder("log: showGroupMembers(): groupmembers: ").append(groupMembers);
        new StringBuilder("log: showGroupMembers(): currentmemberscount: ").append(HalfPriceAndroidClientActivity.getInstance().currentMembersCount);
        new StringBuilder("log: showGroupMembers(): groupMemberNumbers: ").append(groupMemberNumbers.size());
        new StringBuilder("log: showGroupMembers(): adminList: ").append(adminNumbers);
        new StringBuilder("log: adminlistchildcount :: ").append(adminListView.getChildCount());
        new StringBuilder("log: memberlistchildcount :: ").append(memberList.getChildCount());
        // Example: with currentMembersCount 3 and currentAdminsCount 1, the dialog closes after
        // the third member row and the first admin row, in either order.
        if (memberList.getChildCount() >= HalfPriceAndroidClientActivity.getInstance().currentMembersCount && adminListView.getChildCount() >= HalfPriceAndroidClientActivity.getInstance().currentAdminsCount) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs after a successful create. It deletes the temp image files, resets the static state and
     * opens the new group's feed. It then posts a sticky GROUP_CREATED event carrying the old
     * snapshot and the new model.
     */
    @Override
    public final void showCreatedGroup(MoodsCreateGroupResponse s, String name, String desc, String img) {
        new StringBuilder("showCreatedGroup :: ").append(s);
        if (progressDialog != null) progressDialog.dismiss();

        // The temp and original group image files are deleted once the server has the group.
        File tempFile = NCEFileUtility.getTempGroupFile(true);
        File originalFile = NCEFileUtility.getOriginalGroupFile(true);
        tempFile.delete();
        originalFile.delete();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The statics are reset before the bundle is built. The bundle therefore uses the name,
        // desc and img parameters, not the cleared fields.
        progressDialog = null;
        groupId = "";
        groupTitle = "";
        groupDesc = "";
        groupImg = "";
        isAdmin = false;
        isPng = false;
        photoChanged = false;
        groupBitmap = null;
        groupMembers = new ArrayList<>();
        groupMemberNumbers = new ArrayList<>();
        addedMemberNumbers = new ArrayList<>();
        removedMemberNumbers = new ArrayList<>();

        if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().moodsManager != null) {
            new StringBuilder("groupId :").append(s.getGroup_id()).append(" groupName :").append(name).append(" groupDesc:").append(desc);
            try {
                // Any exception while opening the feed or posting the event is caught and printed,
                // so the reset above still stands.
                Bundle bundle = new Bundle();
                bundle.putString("groupId", String.valueOf(s.getGroup_id()));
                bundle.putString("groupName", name);
                bundle.putString("groupDesc", desc);
                bundle.putString("groupImg", img);
                bundle.putString("oldMoodsPostModel", null);
                bundle.putBoolean("fromNotif", false);
                // The feed opens first and the create screen closes after it.
                HalfPriceAndroidClientActivity.getInstance().moodsManager.openGroupFeed(bundle, true);
                HalfPriceAndroidClientActivity.getInstance().moodsManager.closeCreateGroup();

                MoodsGroupModel moodsGroupModel = new MoodsGroupModel();
                moodsGroupModel.setId(String.valueOf(s.getGroup_id()));
                moodsGroupModel.setTitle(MoodsStringUtil.escape(name));
                moodsGroupModel.setDescription(MoodsStringUtil.escape(desc));
                moodsGroupModel.setPhotoUrl(bundle.getString("groupImg"));
                // Posted sticky so a subscriber that registers later still receives it.
                eventBus.postSticky(new MoodsGroupEvent(MoodsGroupEvent.GROUP_CREATED, groupModel, moodsGroupModel));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends the collected state. An empty groupId creates a group and anything else updates it.
     * The progress dialog is dismissed here only on the failure branches; success paths dismiss it
     * in showCreatedGroup or showUpdatedGroup.
     */
    @Override
    public final void createOrUpdateGroup(String groupImgPath) {
        if (NetworkUtils.isConnected(getContext())) {
            if (TextUtils.isEmpty(groupId)) { /* CREATE */
                // Creation needs a non-empty title and at least one entry in groupMembers.
                // Otherwise a snackbar is shown and nothing is sent.
                if (!TextUtils.isEmpty(groupTitle) && groupMembers != null && groupMembers.size() > 0) {

                    // Makes sure the creator is in the admin list sent with the group.
                    if (!adminNumbers.contains(Common.getInstance().getUserNumber())) {
                        adminNumbers.add(Common.getInstance().getUserNumber());
                    }
                    new StringBuilder("groupId:").append(groupId).append(", groupMemberNumbers: ").append(groupMemberNumbers);
                    // Lists go out as List.toString text. For example, adminNumbers holding 111
                    // and 222 becomes "[111, 222]". A null image path is sent as an empty string.
                    createGroupSubscription = presenter.createGroup(groupTitle, groupDesc, (groupImgPath != null ? groupImgPath : ""), groupSettings.toString(), adminNumbers.toString(), groupMemberNumbers.toString());

                } else {
                    if (progressDialog != null) progressDialog.dismiss();
                    SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624695));
                }
            } else { /* UPDATE */

                new StringBuilder("createUpdateGroup addedMemberNumbers :: ").append(addedMemberNumbers);
                // A non-admin sends the toUnfollowGroup form of the settings instead of the full
                // settings. Null lists are sent as empty strings.
                presenter.updateGroup(groupId, groupTitle, groupDesc, (groupImgPath != null ? groupImgPath : ""), (isAdmin ? groupSettings.toString() : groupSettings.toUnfollowGroup().toString())
                        , (addedMemberNumbers != null ? addedMemberNumbers.toString() : ""), (removedMemberNumbers != null ? removedMemberNumbers.toString() : ""), (adminNumbers != null ? adminNumbers.toString() : ""));
            }
        } else {
            if (progressDialog != null) progressDialog.dismiss();
            MaterialAlertDialogManager.showNoConnection(HalfPriceAndroidClientActivity.getInstance());
        }
    }

    /**
     * Removes a member's row by its tag and updates the change lists. With isLeave set, the number
     * is not recorded as removed and stays in groupMemberNumbers.
     */
    @Override
    public final void removeMemberView(MoodsGroupMember user, String tag, boolean isLeave) {
        new StringBuilder("removing :: ").append(user).append(" :: tag ").append(tag);
        if (removedMemberNumbers == null) removedMemberNumbers = new ArrayList<>();
        memberList.removeView(memberList.findViewWithTag(tag));

        // Removal from groupMembers uses the member's equals.
        groupMembers.remove(user);
        if (!isLeave) {
            removedMemberNumbers.add(StringUtils.normalizeNumber(user.getUser()));
            groupMemberNumbers.remove(StringUtils.normalizeNumber(user.getUser()));

        }
        // Adding and then removing the same number in one session takes it out of
        // addedMemberNumbers. For example, adding 555 and then removing it leaves added empty and
        // removed holding 555.
        if (addedMemberNumbers != null && addedMemberNumbers.contains(StringUtils.normalizeNumber(user.getUser()))) {
            addedMemberNumbers.remove(StringUtils.normalizeNumber(user.getUser()));
        }

        if (memberLabel != null) {
            // With no rows left, the label falls back to the plain member text instead of a count.
            memberLabel.setText(memberList.getChildCount() > 0 ? String.format(StringUtils.getString(2131625240), memberList.getChildCount()) : StringUtils.getString(2131625341));
        }
    }

    /**
     * Takes a member off the admin list: the number leaves adminNumbers and enters
     * addedMemberNumbers once, so the next update sends it with the added members.
     */
    @Override
    public final void demoteAdmin(MoodsGroupMember user, String tag) {
        adminNumbers.remove(StringUtils.normalizeNumber(user.getUser()));
        if (addedMemberNumbers == null) addedMemberNumbers = new ArrayList<>();

        if (addedMemberNumbers != null && !addedMemberNumbers.contains(StringUtils.normalizeNumber(user.getUser()))) {
            addedMemberNumbers.add(StringUtils.normalizeNumber(user.getUser()));
        }

        // Only the admin row is removed; no row is added to the member list here.
        adminListView.removeView(adminListView.findViewWithTag(tag));
        // With no admins left, the label shows a separate string instead of a count.
        adminLabel.setText(adminListView.getChildCount() > 0 ? String.format(StringUtils.getString(2131624033), adminListView.getChildCount()) : StringUtils.getString(2131624447));
    }

    /**
     * Applies the admin role reported by the presenter. The parameter shadows the static field, so
     * the field is written through the class name.
     */
    @Override
    public final void initAdminView(boolean isAdmin) {
        new StringBuilder("initAdminView :: ").append(adminViewLog);
        MoodsGroupInfoFragment.isAdmin = isAdmin;

        // Admins get the add-member row and the admin settings block; for others both are hidden.
        if (isAdmin) {
            addMember.setVisibility(View.VISIBLE);
            ll_admin_settings.setVisibility(View.VISIBLE);
        } else {
            addMember.setVisibility(View.GONE);
            ll_admin_settings.setVisibility(View.GONE);
        }

        // This hint string differs from the one onActivityCreated sets for an empty description.
        if (!TextUtils.isEmpty(groupDesc)) {
            groupDescription.setText(groupDesc);
        } else {
            groupDescription.setHint(StringUtils.getString(2131624451));
        }

        // The options menu is rebuilt so it reflects the new admin role.
        HalfPriceAndroidClientActivity.getInstance().supportInvalidateOptionsMenu();
    }

    /**
     * Runs after a successful update. It builds the new feed bundle from the static fields before
     * they are reset; resetting first would put empty strings in the bundle. Then it pops screens,
     * opens the feed and posts a sticky GROUP_UPDATED event.
     */
    @Override
    public final void showUpdatedGroup(MoodsUpdateGroupResponse s) {
        new StringBuilder("showUpdatedGroup :: ").append(s);
        if (progressDialog != null) progressDialog.dismiss();
        // The temp and original group image files are deleted after the update succeeds.
        File tempFile = NCEFileUtility.getTempGroupFile(true);
        File originalFile = NCEFileUtility.getOriginalGroupFile(true);
        tempFile.delete();
        originalFile.delete();
        groupUpdated = true;
        Bundle bundle = new Bundle();
        bundle.putString("groupId", groupId);
        bundle.putString("groupName", groupTitle);
        bundle.putString("groupDesc", groupDesc);
        bundle.putString("groupImg", groupImg);
        bundle.putBoolean("fromNotif", false);

        // Two goBack calls are made only while the page manager is in state STATE_GROUP_INFO. In any other state
        // the stack is left as it is.
        if (HalfPriceAndroidClientActivity.getInstance().moodsManager.currentState == MoodsManager.STATE_GROUP_INFO) {
            HalfPriceAndroidClientActivity.getInstance().moodsManager.goBack();
            HalfPriceAndroidClientActivity.getInstance().moodsManager.goBack();
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Unlike showCreatedGroup, the member lists are only created when null and are not
        // cleared.
        progressDialog = null;
        groupId = "";
        groupTitle = "";
        groupDesc = "";
        groupImg = "";
        isAdmin = false;
        isPng = false;
        photoChanged = false;
        groupBitmap = null;
        if (groupMembers == null) {
            groupMembers = new ArrayList<>();
        }
        if (groupMemberNumbers == null) {
            groupMemberNumbers = new ArrayList<>();
        }
        if (addedMemberNumbers == null) {
            addedMemberNumbers = new ArrayList<>();
        }
        if (removedMemberNumbers == null) {
            removedMemberNumbers = new ArrayList<>();
        }
        // The feed opens with the captured bundle, and the new model in the event is built from
        // the same bundle values.
        HalfPriceAndroidClientActivity.getInstance().moodsManager.openGroupFeed(bundle, true);

        MoodsGroupModel moodsGroupModel = new MoodsGroupModel();
        moodsGroupModel.setId(bundle.getString("groupId"));
        moodsGroupModel.setTitle(MoodsStringUtil.escape(bundle.getString("groupName")));
        moodsGroupModel.setDescription(MoodsStringUtil.escape(bundle.getString("groupDesc")));
        moodsGroupModel.setPhotoUrl(bundle.getString("groupImg"));
        eventBus.postSticky(new MoodsGroupEvent(MoodsGroupEvent.GROUP_UPDATED, groupModel, moodsGroupModel));
    }

    /**
     * Picks the snackbar text. The tag "offline" gives one message; otherwise the text depends on
     * whether an update or a create failed, judged by groupId.
     */
    @Override
    public final void showError(String tag) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        String desc;
        if (!TextUtils.isEmpty(tag) && tag.equals("offline")) {
            desc = StringUtils.getString(2131625467);
        } else {
            if (!TextUtils.isEmpty(groupId)) {
                desc = StringUtils.getString(2131624982);
            } else {
                desc = StringUtils.getString(2131624981);
            }
        }

        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, desc);
    }

    /**
     * Shows a fixed error snackbar and leaves the progress dialog as it is.
     */
    @Override
    public final void showSnackError() {
        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131625476));
    }

    /**
     * Loads the server settings into the switches, the isUnchanged baselines and groupSettings.
     * Posting permission comes from the global part and silence from the user part.
     */
    @Override
    public final void showGroupSettings(MoodsGroupSettingsResponse s) {
        new StringBuilder("showGroupSettings -> ").append(s.getGlobal().getALLOW_MEMBERS_TO_POST());
        new StringBuilder("showGroupSettings -> ").append(s.getUser().getSILENCE_GROUP());
        allowMembersToPost = s.getGlobal().getALLOW_MEMBERS_TO_POST();
        silenceGroup = s.getUser().getSILENCE_GROUP();
        // setChecked fires the OnCheckedChanged handler when the state changes, which rewrites
        // groupSettings from the switches; the explicit assignments below then set the server
        // values again.
        sc_members_post.setChecked(s.getGlobal().getALLOW_MEMBERS_TO_POST() == 1);
        sc_silence.setChecked(s.getUser().getSILENCE_GROUP() == 1);

        if (groupSettings == null) groupSettings = new MoodsSetGroupSettingsModel();
        groupSettings.setALLOW_MEMBERS_TO_POST(s.getGlobal().getALLOW_MEMBERS_TO_POST());
        groupSettings.setSILENCE_GROUP(s.getUser().getSILENCE_GROUP());
        new StringBuilder("groupSettings showGroupSettings :: ").append(groupSettings.toString());
    }

    /**
     * Sends the same update as createOrUpdateGroup, but with an empty image path and without its
     * connectivity and groupId checks.
     */
    @Override
    public final void submitGroupSettings() {
        presenter.updateGroup(groupId, groupTitle, groupDesc, "", (isAdmin ? groupSettings.toString() : groupSettings.toUnfollowGroup().toString())
                , (addedMemberNumbers != null ? addedMemberNumbers.toString() : ""), (removedMemberNumbers != null ? removedMemberNumbers.toString() : ""), (adminNumbers != null ? adminNumbers.toString() : ""));
    }

    /**
     * The dialog is dismissed only if it is still showing.
     */
    @Override
    public final void showCreateError() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624865));
    }

    /**
     * Reports a successful leave with the group title, steps back once and shows the group list.
     */
    @Override
    public final void showLeftGroup() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Snackbar.make(HalfPriceAndroidClientActivity.getInstance().getWindow().getDecorView().findViewById(android.R.id.content), StringUtils.getString(2131624757) + " " + groupTitle, Snackbar.LENGTH_LONG).show();

        HalfPriceAndroidClientActivity.getInstance().moodsManager.goBack();
        HalfPriceAndroidClientActivity.getInstance().moodsManager.showGroupList(true, true);

    }

    /**
     * Static, so it reads only static fields. The menu is cleared before a fresh one is inflated,
     * and the title is the group title for an existing group or a fixed string in creation mode.
     */
    public static void setupToolbar() {
        new StringBuilder("isAdmin :: ").append(isAdmin);
        new StringBuilder("groupId :: ").append(groupId);

        HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().clear();
        if (!TextUtils.isEmpty(groupId)) {
            HalfPriceAndroidClientActivity.getInstance().toolbar.setTitle(groupTitle);
        } else {
            HalfPriceAndroidClientActivity.getInstance().toolbar.setTitle(StringUtils.getString(2131625320));
        }
        HalfPriceAndroidClientActivity.getInstance().toolbar.inflateMenu(2131492887);
    }

    /**
     * Differs from the codes 1 and 2 that onActivityResult also handles.
     */
    private static final int REQUEST_CAPTURE = 3;

    /**
     * The photo is written to the URI from getCameraUri(true), and the REQUEST_CAPTURE branch of
     * onActivityResult reads that same URI. The loading flag is set after the intent starts.
     */
    public final void launchCamera() {
        Intent setCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        setCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, NCEFileUtility.getCameraUri(true));
        startActivityForResult(setCameraIntent, REQUEST_CAPTURE);
        BitmapUtils.isLoading = true;
    }

    /**
     * Passing this fragment to Crop.pickImage routes the result to this fragment's
     * onActivityResult, where the scaling flag set here is cleared.
     */
    public final void pickFromGallery() {
        HomeScreenMediaChooser.selectedBucket = null;
        Crop.pickImage(getActivity(), this);
        BitmapUtils.isScaling = true;
    }

    /**
     * Builds one of two menus. An existing group with an image URL gets a menu with a remove-photo
     * item; any other case gets a camera-and-gallery menu.
     */
    private void createPhotoSheet() {
        photoSheet = new BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance());

        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupImg)) {
            photoSheet.title(groupTitle);
            photoSheet.sheet(2131492937);
            photoSheet.listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.it_remove_photo:
                            // Removal acts only when there is something to remove. Clearing
                            // groupImg also makes the next rebuilt sheet omit the remove item.
                            if (groupBitmap != null || !TextUtils.isEmpty(groupImg)) {
                                photoChanged = true;
                                groupBitmap = null;
                                groupImg = null;
                                groupPhoto.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131232426));
                                addPhoto.setVisibility(View.VISIBLE);
                                addPhotoBg.setVisibility(View.VISIBLE);
                            }
                            break;
                        case R.id.it_take_photo:
                            // Without the camera and storage permissions, they are requested under
                            // codes 444 and the camera is not launched by this tap.
                            if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_STORAGE_PERMISSIONS)) {
                                launchCamera();
                            } else {
                                PermissionUtils.requestPermissions(HalfPriceAndroidClientActivity.getInstance(), StringUtils.getString(2131625098), 444, 444, PermissionUtils.VIEW_MAIN, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                            }
                            break;
                        case R.id.it_gallery:
                            if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                pickFromGallery();
                            } else {
                                // Without read storage permission, it is requested under code 888
                                // and the gallery is not opened by this tap.
                                PermissionUtils.requestPermission(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE, StringUtils.getString(2131625109), 888, 0, PermissionUtils.VIEW_MAIN);
                            }

                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

        } else {
            // The gallery item here repeats the steps of pickFromGallery inline.
            photoSheet.title(groupTitle);
            photoSheet.sheet(2131492936);
            photoSheet.listener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.it_take_photo:
                            if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), PermissionUtils.CAMERA_STORAGE_PERMISSIONS)) {
                                launchCamera();
                            } else {
                                PermissionUtils.requestPermissions(HalfPriceAndroidClientActivity.getInstance(), StringUtils.getString(2131625098), 444, 444, PermissionUtils.VIEW_MAIN, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                            }
                            break;
                        case R.id.it_gallery:
                            if (PermissionUtils.hasPermission(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                HomeScreenMediaChooser.selectedBucket = null;
                                Crop.pickImage(getActivity(), MoodsGroupInfoFragment.this);
                                BitmapUtils.isScaling = true;
                            } else {
                                PermissionUtils.requestPermission(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE, StringUtils.getString(2131625109), 888, 0, PermissionUtils.VIEW_MAIN);
                            }

                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Records whether the source is a PNG and starts a square crop from the activity, with this
     * fragment receiving the result.
     */
    private void beginCrop(Uri source) {
        String pathName = source.toString();
        ContentResolver cR = VoopeeApplication.getAppContext().getContentResolver();
        String type = cR.getType(source);

        // getType may return null, for example for a file uri; that case counts as not PNG. The
        // crop output always goes to the crop output uri.
        isPng = (type != null && type.toLowerCase().contains("image/png"));
        new StringBuilder("beginCrop:: isPNG:: ").append(isPng);
        new StringBuilder("beginCrop:: source:: ").append(pathName);
        // asSquare forces an equal width and height crop, written to the crop output URI.
        Crop.of(source, NCEFileUtility.getCropOutputUri(true)).asSquare().start(HalfPriceAndroidClientActivity.getInstance(), this);

    }

    /**
     * Main-thread subscriber for group events, including those posted by the edit dialogs and the
     * member picker. MEMBERS_ADDED processes only the new numbers, and the name and description
     * updates set hasChanges only when the value differs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    public void onEvent(MoodsGroupEvent moodsGroupEvent) {
        new StringBuilder("group member :: ").append(moodsGroupEvent.numbers);
        if (moodsGroupEvent.type == MoodsGroupEvent.MEMBERS_ADDED && moodsGroupEvent.numbers != null && moodsGroupEvent.numbers.size() > 0) {
            new StringBuilder("groupId:").append(groupId).append(", groupMemberNumbers: ").append(groupMemberNumbers);
            // Cleared so processMembers gets only the numbers in this event, not members already
            // shown.
            groupMembers.clear();

            if (addedMemberNumbers == null) addedMemberNumbers = new ArrayList<>();

            addedMemberNumbers.addAll(moodsGroupEvent.numbers);

            // Drop duplicate numbers
            List<String> hashAddedNumbers = addedMemberNumbers;
            // Example: added holding a and an event with a and b gives a, a, b, and the set leaves
            // a and b. Order is not kept.
            Set set = new HashSet();
            set.addAll(hashAddedNumbers);
            hashAddedNumbers.clear();
            hashAddedNumbers.addAll(set);
            addedMemberNumbers = hashAddedNumbers;
            // groupMembers is built from the numbers exactly as they arrive in the event, without
            // normalizing.
            for (String phoneNumber : moodsGroupEvent.numbers) {
                MoodsGroupMember groupMember = new MoodsGroupMember();

                groupMember.setUser(phoneNumber);
                groupMembers.add(groupMember);
            }

            new StringBuilder("onEvent addedMemberNumbers :: ").append(addedMemberNumbers);
            new StringBuilder("onEvent groupMembers :: ").append(groupMembers);

            // After the rows are processed, the recipient picker is closed.
            presenter.processMembers(groupMembers, false, true, false);
            HalfPriceAndroidClientActivity.getInstance().messagesManager.removeRecipientFragment();

        } else if (moodsGroupEvent.type == MoodsGroupEvent.NAME_UPDATED) {
            if (!moodsGroupEvent.value.equals(groupTitle)) {
                hasChanges = true;
            }
            groupTitle = moodsGroupEvent.value;
            groupName.setText(groupTitle);
        } else if (moodsGroupEvent.type == MoodsGroupEvent.DESCRIPTION_UPDATED) {
            if (!moodsGroupEvent.value.equals(groupDesc)) {
                hasChanges = true;
            }
            groupDesc = moodsGroupEvent.value;

            if (!TextUtils.isEmpty(groupDesc)) {
                groupDescription.setText(groupDesc);
            } else {
                groupDescription.setText("");
                groupDescription.setHint(StringUtils.getString(2131624482));
            }
        } else if (moodsGroupEvent.type == MoodsGroupEvent.PHOTO_UPDATED) {
            // A photo event updates only groupImg; the image view is not changed here.
            groupImg = moodsGroupEvent.value;
        }

        // While the screen is in the group info state, the most recent sticky MoodsGroupEvent is
        // removed, such as one posted by showCreatedGroup or showUpdatedGroup.
        if (HalfPriceAndroidClientActivity.getInstance().moodsManager.currentState == MoodsManager.STATE_GROUP_INFO) {
            EventBus.getDefault().removeStickyEvent(MoodsGroupEvent.class);
        }
    }

    /**
     * Reports true only when there is nothing to send. hasChanges and photoChanged must be false,
     * the admin, removed and added lists must each be null or empty, and both settings must equal
     * the server baselines. The settings are compared only inside the added-list branch. Example:
     * no flags, empty lists, groupSettings allow 1 and silence 0, but baseline silence 1, returns
     * false.
     */
    public final boolean isUnchanged() {

        return (!hasChanges && !photoChanged) && (adminNumbers == null || (adminNumbers != null && adminNumbers.size() == 0)) && (removedMemberNumbers == null || (removedMemberNumbers != null && removedMemberNumbers.size() == 0)) && (addedMemberNumbers == null || (addedMemberNumbers != null && addedMemberNumbers.size() == 0 && groupSettings.getALLOW_MEMBERS_TO_POST() == allowMembersToPost && groupSettings.getSILENCE_GROUP() == silenceGroup));
    }
}
