/*
 * Builds and handles the overflow menu of one moods post or comment. The constructors record which
 * item the menu belongs to and its models, then setupMenu injects the presenter, inflates the menu
 * and shows, hides or retitles items by post type, failure state, ownership and hosting fragment.
 * onMenuItemClick sends each choice to a screen, a dialog, the presenter, the download service or
 * a Facebook share dialog. The presenter answers through the contract's view methods, which turn
 * results into EventBus events for the feed screens. A list-level instance made with the
 * three-argument constructor only opens per-post menus through showMenu and closes them through
 * its own dismiss.
 */
package ph.privivex.nce.moods.view.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.FacebookDialogException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.moods.component.DaggerMoodsRetryCommentComponent;
import ph.privivex.nce.moods.contract.MoodsRetryCommentContract;
import ph.privivex.nce.moods.event.MoodsCommentEvent;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.event.MoodsRetryEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsDataModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsPostModel;
import ph.privivex.nce.moods.model.MoodsPostResponse;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.module.MoodsRetryCommentModule;
import ph.privivex.nce.moods.presenter.MoodsRetryCommentPresenter;
import ph.privivex.nce.moods.service.DownloadIntentService;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.moods.util.MoodsConstantsUtil;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;
import ph.privivex.nce.moods.view.activity.MoodsViewPostActivity;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsNewsFeedFragment;
import ph.privivex.nce.moods.view.fragment.MoodsUserWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsViewPostFragment;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;

public class MoodsEditDeletePopupMenu extends PopupMenu implements PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener, MoodsRetryCommentContract.View {
    /**
     * Filled by the Dagger component built in setupMenu, with this menu as the contract view, so
     * the presenter's results come back to postCommentEvent, onPostResponse and showPostError.
     */
    @Inject
    MoodsRetryCommentPresenter presenter;
    public final String tag = this.getClass().getSimpleName();
    private View anchorView;
    private Fragment fragment;
    private Context context;
    /**
     * 0 marks a post and 1 a comment, as the constructors set it; setupMenu hides both send-to
     * items for 2, and onMenuItemClick picks post or comment handling by it.
     */
    private int postType;
    private int postPosition;
    private int commentPosition;
    private String postId;
    private MoodsDataModel dataModel;
    /**
     * True for the two post constructors and false for the comment one; only when true is the
     * broadcast item shown to the owner.
     */
    private boolean isEditable = false;
    private MoodsActivityModel oldActivityModel;
    private MoodsActivityModel activityModel;
    private MoodsPostModel postModel;
    /**
     * The broadcast value last sent to the presenter, kept so onPostResponse can write it into
     * activityModel once the server answers.
     */
    private int broadcastType;
    private boolean failed;
    private boolean isBroadcast;
    /**
     * The post's id; the post constructors copy postId into it, while for a comment it is passed
     * in separately from postId.
     */
    private String parentId;
    private AppCompatActivity activity;
    private ShareDialog shareDialog;
    private MoodsBodyModel bodyModel;
    private ProgressDialog progressDialog;
    private MoodsSourceContentModel sourceContent;
    private List<MoodsMediaModel> mediaList;
    /**
     * Only the fragment post constructor can set this true, and only that constructor creates
     * shareDialog, so the share code never reaches a null shareDialog.
     */
    private boolean facebookInstalled;
    private EventBus eventBus;
    /**
     * The menu of the post that showMenu opened last.
     */
    private MoodsEditDeletePopupMenu postMenu;

    /**
     * The menu for a post opened outside a fragment. facebookInstalled stays false here, so the
     * share action only shows the not-installed toast. shareDialog and progressDialog are never
     * created, and parentId equals postId.
     */
    public MoodsEditDeletePopupMenu(Context context, View anchorView, int postPosition,
                                    String postId, MoodsActivityModel oldActivityModel,
                                    MoodsActivityModel activityModel, MoodsPostModel postModel) {
        super(context, anchorView);
        this.context = context;
        this.anchorView = anchorView;
        this.postType = 0;
        this.postPosition = postPosition;
        this.commentPosition = 0;
        this.postId = postId;
        this.parentId = postId;
        this.oldActivityModel = oldActivityModel;
        this.activityModel = activityModel;
        this.postModel = postModel;
        this.isEditable = true;

        setupMenu();
    }

    /**
     * The menu for a post inside a fragment and the only one that can share. The context is cast
     * to AppCompatActivity to build the ShareDialog, so it must be one. The progress dialog is set
     * up once here and reused for each image share.
     */
    public MoodsEditDeletePopupMenu(Context context, Fragment fragment, View anchorView,
                                    int postType, int postPosition, String postId,
                                    MoodsActivityModel oldActivityModel,
                                    MoodsActivityModel activityModel, MoodsPostModel postModel) {
        super(context, anchorView);
        this.context = context;
        this.fragment = fragment;
        this.anchorView = anchorView;
        this.postType = postType;
        this.postPosition = postPosition;
        this.commentPosition = 0;
        this.postId = postId;
        this.parentId = postId;
        this.oldActivityModel = oldActivityModel;
        this.activityModel = activityModel;
        this.postModel = postModel;
        this.isEditable = true;
        this.activity = (AppCompatActivity) context;
        this.shareDialog = new ShareDialog(activity);
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getString(R.string.moods_post_share_fb_loading_message));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        // Checks whether the given package is installed; the result gates the whole share action
        // in onMenuItemClick.
        this.facebookInstalled = MoodsFileUtils.isAppInstalled(context, "com.facebook.katana");

        setupMenu();
    }

    /**
     * The menu for a comment: postType is forced to 1 and isEditable to false. postId is the
     * comment's own id (compared with PENDING_COMMENT_ID on retry), parentId is its post, and
     * dataModel holds the comment body that retry resends.
     */
    public MoodsEditDeletePopupMenu(Context context, Fragment fragment, View anchorView,
                                    int postPosition, int commentPosition, String postId,
                                    MoodsActivityModel oldActivityModel, MoodsActivityModel activityModel,
                                    MoodsPostModel postModel, MoodsDataModel dataModel, String parentId, boolean failed) {
        super(context, anchorView);
        this.context = context;
        this.fragment = fragment;
        this.anchorView = anchorView;
        this.postType = 1;
        this.postPosition = postPosition;
        this.commentPosition = commentPosition;
        this.postId = postId;
        this.oldActivityModel = oldActivityModel;
        this.activityModel = activityModel;
        this.postModel = postModel;
        this.isEditable = false;
        this.parentId = parentId;
        this.failed = failed;
        this.dataModel = dataModel;

        setupMenu();
    }

    /**
     * The menu of a list of posts, given to its adapter with the list: showMenu opens the menu of
     * one post at that post's button, showMoreMenu the group wall's. Nothing is shown at the list
     * itself.
     */
    public MoodsEditDeletePopupMenu(Context context, Fragment fragment, View list) {
        super(context, list);
        this.context = context;
        this.fragment = fragment;
        this.anchorView = list;
    }

    /**
     * Opens the menu of one post at its button, as a post of the list's screen (screen is that
     * screen's class; the menu tells the screens apart by the list's fragment).
     */
    public void showMenu(View anchor, int postPosition, String postId, MoodsActivityModel activityModel,
                         Class<?> screen, MoodsPostModel postModel) {
        // Closing the previous post menu first keeps at most one post menu open; the new menu runs
        // its own setupMenu, and only its reference is kept.
        dismiss();
        postMenu = new MoodsEditDeletePopupMenu(context, fragment, anchor, 0, postPosition, postId,
                activityModel, activityModel, postModel);
        postMenu.show();
    }

    /**
     * The more button of a group wall's header: the group's details, opened with the wall's
     * arguments (groupId, groupName, groupDesc, groupImg).
     */
    public void showMoreMenu(View anchor, Class<?> screen) {
        HalfPriceAndroidClientActivity.getInstance().moodsManager.showGroupDetails(fragment.getArguments(), true);
    }

    /**
     * Also closes the post menu that showMenu opened.
     */
    @Override
    public void dismiss() {
        if (postMenu != null) {
            postMenu.dismiss();
        }
        super.dismiss();
    }

    /**
     * Called last by each per-item constructor, since it reads the fields they set; the list
     * constructor never calls it, so that instance has no presenter, event bus or items of its
     * own.
     */
    private void setupMenu() {
        // Injection must come before any click, because the report and retry items call the
        // presenter.
        DaggerMoodsRetryCommentComponent.builder()
                .moodsRetryCommentModule(new MoodsRetryCommentModule(this))
                .build().inject(this);

        eventBus = EventBus.getDefault();

        // bodyModel, sourceContent and mediaList stay null when the post has no data, which keeps
        // share hidden below.
        if (postModel != null && postModel.getData() != null) {
            Log.d(tag, "PopUp BroadCast : " + postModel.getBroadcast());
            // Only a broadcast value of 1 counts as broadcast; any other value reads as not
            // broadcast.
            isBroadcast = postModel.getBroadcast() == 1;
            bodyModel = postModel.getData().getMoodsBodyModel();
            sourceContent = bodyModel.getMoodsSourceContentModel();
            mediaList = bodyModel.getMoodsMediaModel();
            Log.d(tag, " share FB " + (mediaList != null && mediaList.size() > 0));
        }

        // The items must be inflated before any findItem call below.
        this.getMenuInflater().inflate(R.menu.gu_social_costom_dropdown_menu, this.getMenu());

        // A link share is offered for a post with source content and no media list, a media share
        // for a post (not a comment) whose media hasShareableMedia accepts, and nothing otherwise.
        if (sourceContent != null && mediaList == null) {
            this.getMenu().findItem(R.id.action_fb_share).setVisible(true);
        } else if (MoodsFileUtils.hasShareableMedia(mediaList) && postType != 1) {
            this.getMenu().findItem(R.id.action_fb_share).setVisible(true);
        } else {
            this.getMenu().findItem(R.id.action_fb_share).setVisible(false);
        }

        Log.d(tag, "isFailed :: " + failed + " type :: " + postType);
        // For comments (type 1) the two send-to items are retitled as edit and delete, share is
        // hidden, and a failed comment shows retry instead of edit. The ownership block below can
        // overwrite these choices.
        if (postType == 2) {
            this.getMenu().findItem(R.id.action_send_to_SMS).setVisible(false);
            this.getMenu().findItem(R.id.action_send_to_app).setVisible(false);
        } else if (postType == 1) {
            this.getMenu().findItem(R.id.action_send_to_SMS).setTitle(VoopeeApplication.getAppContext().getString(R.string.drop_down_item_post_edit_new));

            this.getMenu().findItem(R.id.action_send_to_app).setTitle(VoopeeApplication.getAppContext().getString(R.string.drop_down_item_post_delete_new));
            this.getMenu().findItem(R.id.action_fb_share).setVisible(false);
            if (failed) {
                this.getMenu().findItem(R.id.action_retry).setVisible(true);
                this.getMenu().findItem(R.id.action_send_to_SMS).setVisible(false);
            } else {
                this.getMenu().findItem(R.id.action_send_to_SMS).setVisible(true);
            }
        }

        // Ownership decides last: owner settings replace the type-based ones above, so the final
        // state of each item comes from this block whenever a user is set.
        if (postModel.getUser() != null) {
            String activityOwner = postModel.getUser();
            // The view-post item is hidden when the menu already sits in the view-post screen.
            this.getMenu().findItem(R.id.action_view_post).setVisible(!(fragment instanceof MoodsViewPostFragment));

            // For the owner, edit shows unless the item failed and delete always shows; the
            // broadcast item appears only for posts, titled by the current state, e.g. a broadcast
            // value of 1 gives the hide-from-wall title.
            if (ContactDetailsManager.isMe(activityOwner)) {
                this.getMenu().findItem(R.id.action_send_to_SMS).setVisible((failed ? false : true));
                this.getMenu().findItem(R.id.action_send_to_app).setVisible(true);

                if (isEditable) {
                    this.getMenu().findItem(R.id.action_report_post).setVisible(true);
                    this.getMenu().findItem(R.id.action_report_post).setTitle(isBroadcast ? context.getString(R.string.btn_hide_from_wall) : context.getString(R.string.btn_show_on_wall));
                }
            } else {
                // For someone else's item, follow shows only for a post in the view-post screen,
                // while edit and delete show only on comments, so a non-owner may still edit and
                // delete a comment; broadcast is always hidden.
                this.getMenu().findItem(R.id.action_follow_user).setVisible(fragment instanceof MoodsViewPostFragment && postType != 1);
                this.getMenu().findItem(R.id.action_send_to_SMS).setVisible(postType == 1 && !failed);
                this.getMenu().findItem(R.id.action_send_to_app).setVisible(postType == 1);
                this.getMenu().findItem(R.id.action_report_post).setVisible(false);
            }
        }

        this.setOnMenuItemClickListener(this);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The item ids do not match what they do: action_send_to_SMS edits, action_send_to_app
        // deletes and action_report_post toggles broadcast. Every branch returns true, so the
        // click always counts as handled.
        switch (item.getItemId()) {
            case R.id.action_view_post:
                // With no fragment the view-post screen starts as an activity; inside a fragment
                // the same values go in a bundle to moodsManager. The models travel as their
                // toString() text either way.
                if (fragment == null) {
                    Intent intent = new Intent(context, MoodsViewPostActivity.class);
                    intent.putExtra("position", postPosition);
                    intent.putExtra("postId", parentId);
                    intent.putExtra("moodsActivityModel", activityModel.toString());
                    intent.putExtra("moodsPostModel", postModel.toString());
                    intent.putExtra("showKeyboard", false);
                    context.startActivity(intent);
                } else {
                    Log.d(tag, "postPosition: " + postPosition);
                    Log.d(tag, "postId: " + parentId);
                    Log.d(tag, "moodsActivityModel: " + activityModel.toString());
                    Log.d(tag, "moodsPostModel: " + postModel.toString());

                    Bundle viewPostBundle = new Bundle();
                    viewPostBundle.putInt("position", postPosition);
                    viewPostBundle.putString("postId", parentId);
                    viewPostBundle.putString("moodsActivityModel", activityModel.toString());
                    viewPostBundle.putString("moodsPostModel", postModel.toString());
                    viewPostBundle.putBoolean("showKeyboard", false);

                    // A group wall adds the group's fields so the opened post keeps its group
                    // context.
                    if (fragment instanceof MoodsGroupWallFragment) {
                        viewPostBundle.putString("groupName", ((MoodsGroupWallFragment) fragment).groupName);
                        viewPostBundle.putString("groupId", ((MoodsGroupWallFragment) fragment).groupId);
                        viewPostBundle.putString("groupDesc", ((MoodsGroupWallFragment) fragment).groupDesc);
                        viewPostBundle.putString("groupImg", ((MoodsGroupWallFragment) fragment).groupImg);
                    }

                    HalfPriceAndroidClientActivity.getInstance().moodsManager.openViewPost(viewPostBundle, false);
                }
                break;

            case R.id.action_follow_user:
                // The number is normalized before the contact lookup so it matches the
                // contactsByNumber keys; the raw number is still what is passed on as
                // userFollowee.
                String postOwner = StringUtils.normalizeNumber(postModel.getUser());
                String postOwnerName;
                // A contact's display name is used only when the contact has a contact id;
                // otherwise the name comes from the post.
                if (ContactManager.getInstance().contactsByNumber.get(postOwner) != null && ContactManager.getInstance().contactsByNumber.get(postOwner).getContactId() != null) {
                    postOwnerName = ContactManager.getInstance().contactsByNumber.get(postOwner).getDisplayName();
                } else {
                    // Missing parts become "", so a first name alone gives "first " and both
                    // missing give " ".
                    postOwnerName = (postModel.getFirstName() != null ? postModel.getFirstName() : "")
                            + " " + (postModel.getLastName() != null ? postModel.getLastName() : "");
                }

                Bundle viewUserProfileBundle = new Bundle();
                viewUserProfileBundle.putString("userFollowee", postModel.getUser());
                // trim() finishes the fallback name: "first " becomes "first", and " " (not empty
                // to isEmpty) becomes "".
                viewUserProfileBundle.putString("userName", !TextUtils.isEmpty(postOwnerName) ? postOwnerName.trim() : "");
                viewUserProfileBundle.putString("userPhoto", postModel.getPhotoUrl());

                HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserWall(viewUserProfileBundle, true);
                break;

            case R.id.action_report_post:
                if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                    // Sends the opposite of the current state: a broadcast post (1) sends 0 and
                    // any other sends 1.
                    broadcastType = isBroadcast ? 0 : 1;

                    // The result arrives asynchronously in onPostResponse or showPostError;
                    // nothing in the menu changes until then.
                    presenter.updatePostBroadcast(postModel.getData().toString(), postId, broadcastType, postPosition);
                } else {
                    GenericMaterialDialog errorDialog = new GenericMaterialDialog(context)
                            .setDialogType(11)
                            .setPositiveTextRes(R.string.btn_ok);
                    errorDialog.negativeText = "";
                    errorDialog.setTitle(VoopeeApplication.getAppContext().getString(R.string.unable_connect_error))
                            .setIcon(R.drawable.ic_error_outline_black_24dp)
                            .setMessage(VoopeeApplication.getAppContext().getString(R.string.unable_connect_error_message))
                            .show();
                }
                break;

            case R.id.action_send_to_SMS:
                // Posts are edited in MoodsPostActivity, comments in MoodsUpdateCommentDialog; any
                // other postType does nothing.
                if (postType == 0) {
                    Intent editPostIntent = new Intent(context, MoodsPostActivity.class);
                    editPostIntent.putExtra("postPosition", postPosition);
                    editPostIntent.putExtra("postId", postId);

                    if (oldActivityModel != null) {
                        Log.d(tag, "oldMoodsActivityModel:: " + oldActivityModel.toString());
                        editPostIntent.putExtra("oldMoodsActivityModel", oldActivityModel.toString());
                    }
                    if (activityModel != null) {
                        editPostIntent.putExtra("moodsActivityModel", activityModel.toString());
                    }
                    editPostIntent.putExtra("moodsPostModel", postModel.toString());

                    // requestingClass tells the edit screen which list sent it: view post, user
                    // wall or group wall, and the news feed for a null fragment or any other
                    // fragment.
                    String type = "MoodsNewsFeedFragment";
                    if (fragment != null && fragment instanceof MoodsViewPostFragment) {
                        type = "MoodsViewPostFragment";
                    } else if (fragment != null && fragment instanceof MoodsUserWallFragment) {
                        type = "MoodsUserWallFragment";
                    } else if (fragment != null && fragment instanceof MoodsGroupWallFragment) {
                        type = "MoodsGroupWallFragment";
                    }
                    editPostIntent.putExtra("requestingClass", type);

                    context.startActivity(editPostIntent);
                } else if (postType == 1) {
                    // The dialog is shown only when it built its dialog.
                    MoodsUpdateCommentDialog updateCommentDialog = new MoodsUpdateCommentDialog(context, postPosition, commentPosition, postId, parentId, oldActivityModel, activityModel);
                    if (updateCommentDialog.dialog != null) {
                        updateCommentDialog.dialog.show();
                    }
                }
                break;

            case R.id.action_retry:
                // The retry runs when the network is up or when the comment was built as failed;
                // otherwise the connection error dialog is shown.
                if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) || failed) {
                    dismiss();

                    // The menu is closed before retrying. The boolean passed in is false only for
                    // a comment still holding PENDING_COMMENT_ID and comes back to
                    // postCommentEvent as isComment. dataModel is set only by the comment
                    // constructor, which is also the only one that can show retry.
                    presenter.retryComment(dataModel.getMoodsBodyModel().getTxt(),
                            parentId, !postId.equals(MoodsConstantsUtil.PENDING_COMMENT_ID), postId);
                } else {
                    GenericMaterialDialog errorDialog = new GenericMaterialDialog(context)
                            .setDialogType(11)
                            .setPositiveTextRes(R.string.btn_ok);
                    errorDialog.negativeText = "";
                    errorDialog.setTitle(VoopeeApplication.getAppContext().getString(R.string.unable_connect_error))
                            .setIcon(R.drawable.ic_error_outline_black_24dp)
                            .setMessage(VoopeeApplication.getAppContext().getString(R.string.unable_connect_error_message))
                            .show();
                }
                break;

            case R.id.action_send_to_app:
                if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                    // The confirmation dialog does the delete; dataModel goes as text for comments
                    // and null for posts.
                    MoodsDeleteConfirmationDialog confirmationDialog = new MoodsDeleteConfirmationDialog(context, dataModel != null ? dataModel.toString() : null, parentId, fragment, postType,
                            postPosition, commentPosition, postId, activityModel, failed);
                    if (confirmationDialog.dialog != null) {
                        confirmationDialog.dialog.show();
                    }
                } else {
                    GenericMaterialDialog errorDialog = new GenericMaterialDialog(context)
                            .setDialogType(11)
                            .setPositiveTextRes(R.string.btn_ok);
                    errorDialog.negativeText = "";
                    errorDialog.setTitle(VoopeeApplication.getAppContext().getString(R.string.unable_connect_error))
                            .setIcon(R.drawable.ic_error_outline_black_24dp)
                            .setMessage(VoopeeApplication.getAppContext().getString(R.string.unable_connect_error_message))
                            .show();
                }
                break;

            case R.id.action_fb_share:
                // A missing app only gets the not-installed toast; with the app present and no
                // network, the connection error dialog is shown instead.
                if (facebookInstalled) {
                    if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                        // Same rule as in setupMenu: source content without a media list is shared
                        // as a link to its final URL, anything else through its first media item.
                        if (sourceContent != null && mediaList == null) {
                            Log.d(tag, "fb ContentLink : " + sourceContent.getCannonicalUrl());
                            // If the installed app cannot show link content, an outdated-app toast
                            // is shown instead.
                            if (ShareDialog.canShow(ShareLinkContent.class)) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                        .setContentUrl(Uri.parse(sourceContent.getFinalUrl()))
                                        .build();

                                shareDialog.show(linkContent);
                                HalfPriceAndroidClientActivity.facebookShareOpened = true;
                            } else {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                                Toast.makeText(context, R.string.err_facebook_app_outdated, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String fid;

                            // The first media item's tfid is used when it is non-empty, otherwise
                            // its fid.
                            if (!TextUtils.isEmpty(mediaList.get(0).getTfid()))
                                fid = mediaList.get(0).getTfid();
                            else
                                fid = mediaList.get(0).getFid();

                            // Video and audio are downloaded; images are shared through the Facebook dialog.
                            if (fid.contains("video") ||
                                    (!TextUtils.isEmpty(mediaList.get(0).getCt()) &&
                                            (mediaList.get(0).getCt().contains("video") ||
                                                    mediaList.get(0).getCt().contains("audio")))) {
                                // The static isDownloading flag allows one download at a time; a
                                // second request only gets the wait toast.
                                if (!DownloadIntentService.isDownloading) {
                                    final String fileDownloadUrl = fid;
                                    // The service is asked for the id with "_1" appended, so an id
                                    // X is requested as X_1.
                                    final String videoDownloadFile = fileDownloadUrl + "_1";

                                    Intent intent = new Intent(context, DownloadIntentService.class);
                                    intent.putExtra("url", videoDownloadFile);
                                    intent.putExtra("cancelDownload", false);
                                    try {
                                        // If the work cannot be queued, the IllegalStateException
                                        // is caught and printed and nothing else happens.
                                        JobIntentService.enqueueWork(context, DownloadIntentService.class, 4, intent);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(context,
                                            "Please wait for the download to finish before posting. Check progress in the notifications.",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // Anything that is not a content URI is treated as an id on the
                                // DFS server, so an id X becomes DFS_URL + "/X".
                                if (!fid.contains("content://")) {
                                    fid = SettingsProvider.DFS_URL + "/" + fid;
                                }

                                if (progressDialog != null) {
                                    // The progress dialog stays up while Glide loads the bitmap
                                    // and is dismissed on every outcome below.
                                    progressDialog.show();
                                }

                                // Glide loads the image as a bitmap in the background and calls
                                // the listener and the target back afterwards, so the share
                                // happens after onMenuItemClick has already returned.
                                GlideApp.with(context)
                                        .asBitmap()
                                        .load(fid)
                                        .listener(new RequestListener() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                                                Log.d(tag, "error " + (e != null ? e.getLocalizedMessage() : null));

                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }

                                                Toast.makeText(context, R.string.err_facebook_app_outdated, Toast.LENGTH_SHORT).show();
                                                // Returning false leaves failure handling to Glide
                                                // as well, after the toast.
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Object obj, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                // Returning false lets Glide pass the bitmap on to
                                                // the SimpleTarget below.
                                                return false;
                                            }
                                        })
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                try {
                                                    // The photo goes to the dialog only if the installed
                                                    // app can show photo content; otherwise, or if the
                                                    // dialog throws FacebookDialogException, the
                                                    // outdated-app toast is shown.
                                                    if (ShareDialog.canShow(SharePhotoContent.class)) {
                                                        SharePhoto photo = new SharePhoto.Builder()
                                                                .setBitmap(resource)
                                                                .build();

                                                        SharePhotoContent shareContent = new SharePhotoContent.Builder()
                                                                .addPhoto(photo)
                                                                .build();

                                                        // With setShouldFailOnDataError(true), bad content
                                                        // makes the dialog fail, and a
                                                        // FacebookDialogException thrown here is caught
                                                        // below.
                                                        shareDialog.setShouldFailOnDataError(true);
                                                        shareDialog.show(shareContent);
                                                        HalfPriceAndroidClientActivity.facebookShareOpened = true;

                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                    } else {
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }

                                                        Toast.makeText(context, R.string.err_facebook_app_outdated, Toast.LENGTH_SHORT).show();
                                                    }
                                                } catch (FacebookDialogException e) {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }

                                                    Toast.makeText(context, R.string.err_facebook_app_outdated, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        }
                    } else {
                        GenericMaterialDialog errorDialog = new GenericMaterialDialog(context)
                                .setDialogType(11)
                                .setPositiveTextRes(R.string.btn_ok);
                        errorDialog.negativeText = "";
                        errorDialog.setTitle(VoopeeApplication.getAppContext().getString(R.string.unable_connect_error))
                                .setIcon(R.drawable.ic_error_outline_black_24dp)
                                .setMessage(VoopeeApplication.getAppContext().getString(R.string.unable_connect_error_message))
                                .show();

                        this.dismiss();
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    Toast.makeText(context, R.string.fb_not_installed, Toast.LENGTH_SHORT).show();
                }
                // The menu is closed after every share outcome; the image share keeps running
                // through its Glide callbacks.
                this.dismiss();
                break;
        }

        return true;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Called for every dismissal, including the dismiss() calls made from the retry and share
        // actions.
        eventBus.unregister(this);
    }

    @Override
    public void postCommentEvent(String postId, String comment, MoodsCommentResponse resultComment, boolean isComment) {
        // The postId parameter is the one the presenter passes back and shadows the field; only
        // the comment event uses this menu's own postId and positions.
        if (!isComment)
            eventBus.post(new MoodsRetryEvent(MoodsRetryEvent.TYPE_COMMENT,
                    postId, comment, "", resultComment));
        else
            eventBus.post(new MoodsCommentEvent(1, 1,
                    postPosition, commentPosition, this.postId, oldActivityModel, activityModel, null));
    }

    @Override
    public void onPostResponse(MoodsPostResponse response) {
        Log.d(tag, "PopUpResponse :: " + response.getStatus());
        // Only status 200 updates the model and posts an event; any other status does nothing
        // here.
        if (response.getStatus() == 200) {
            int eventKey = 1;
            // eventKey picks the screen that should update: 0 for the news feed or no fragment, 1
            // view post, 2 user wall, 4 group wall, -1 otherwise. Outside the main activity it
            // follows the activity type in the same way.
            if (context instanceof HalfPriceAndroidClientActivity) {
                if (fragment != null && !(fragment instanceof MoodsNewsFeedFragment)) {
                    if (fragment instanceof MoodsViewPostFragment) {
                        eventKey = 1;
                    } else if (fragment instanceof MoodsUserWallFragment) {
                        eventKey = 2;
                    } else if (fragment instanceof MoodsGroupWallFragment) {
                        eventKey = 4;
                    } else {
                        eventKey = -1;
                    }
                } else {
                    eventKey = 0;
                }
            } else if (context instanceof MoodsViewPostActivity) {
                eventKey = 1;
            } else if (context instanceof MoodsUserWallActivity) {
                eventKey = 2;
            } else {
                eventKey = -1;
            }
            // Applies the broadcastType sent in the report click, e.g. a broadcast post (1)
            // becomes 0 here.
            activityModel.getPost().setBroadcast(broadcastType);
            // A sticky event stays on the bus, so a subscriber that registers after this post
            // still receives it.
            eventBus.postSticky(new MoodsPostEvent(eventKey, 5,
                    postPosition, postId, oldActivityModel, activityModel));
        }
    }

    @Override
    public void showPostError() {
        // Shown when the presenter reports a failed broadcast update; the title is empty and only
        // the failure message is shown.
        new PopUpMaterialDialog(context)
                .setListenerCode(10)
                .setTitle("")
                .setMessage(VoopeeApplication.getAppContext().getString(R.string.mood_failed_report))
                .show();
    }
}
