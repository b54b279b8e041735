/*
 * Asks the user to confirm deleting a post or a comment, then carries out the deletion and reports
 * the outcome on the default EventBus. The constructor injects a remove presenter that is given
 * this object as its view. It also builds an AlertDialog whose positive button checks connectivity
 * and then either calls the presenter, changes the local moods database, or posts a retry event.
 * The contract callbacks onRemoveSuccess, showRemovingDialog and onRemoveFailed turn results into
 * post or comment events. They use the type, positions, ids and model that the constructor saved.
 */
package ph.privivex.nce.moods.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.BuildConfig;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.PrivatePreference;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.component.DaggerMoodsRemoveComponent;
import ph.privivex.nce.moods.contract.MoodsRemoveContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.database.MoodsTable;
import ph.privivex.nce.moods.event.MoodsCommentEvent;
import ph.privivex.nce.moods.event.MoodsPostEvent;
import ph.privivex.nce.moods.event.MoodsRepopulateEvent;
import ph.privivex.nce.moods.event.MoodsRetryEvent;
import ph.privivex.nce.moods.event.MoodsUploadEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsPostResponse;
import ph.privivex.nce.moods.module.MoodsRemoveModule;
import ph.privivex.nce.moods.presenter.MoodsRemovePresenter;
import ph.privivex.nce.moods.util.MoodsConstantsUtil;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;
import ph.privivex.nce.moods.view.activity.MoodsViewPostActivity;
import ph.privivex.nce.moods.view.fragment.MoodsGroupWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsNewsFeedFragment;
import ph.privivex.nce.moods.view.fragment.MoodsUserWallFragment;
import ph.privivex.nce.moods.view.fragment.MoodsViewPostFragment;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.sip.SipManager;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MoodsDeleteConfirmationDialog implements MoodsRemoveContract.View {
    /**
     * Used only as the log tag for errors logged in debug builds.
     */
    public final String tag = getClass().getSimpleName();

    /**
     * Filled by the Dagger call in the constructor; the module receives this object as the
     * contract view.
     */
    @Inject
    MoodsRemovePresenter presenter;

    MoodsActivityModel activityModel;
    Dialog dialog;
    Context context;
    String postId;
    String wallId;
    String ownerId;
    /**
     * 0 deletes a post through removePost and 1 deletes a comment through removeComment; other
     * values match no branch in the click handler or the callbacks.
     */
    int type;
    /**
     * Index into the model's comment list; onRemoveSuccess may lower it to the last index before
     * removing.
     */
    int commentPosition;
    /**
     * Passed unchanged into every post and comment event this class sends.
     */
    int position;
    /**
     * Checked together with context in onRemoveSuccess to choose the post event type.
     */
    private Fragment fragment;
    private boolean ownPost;
    EventBus eventBus;

    public MoodsDeleteConfirmationDialog(Context context,
                                         String uid,
                                         String ownerId,
                                         final Fragment fragment,
                                         int type,
                                         int position,
                                         int commentPosition,
                                         String postId,
                                         MoodsActivityModel activityModel,
                                         boolean ownPost) {
        this.context = context;
        this.fragment = fragment;
        this.type = type;
        this.position = position;
        this.commentPosition = commentPosition;
        this.postId = postId;
        // The uid argument is stored as wallId.
        this.wallId = uid;
        this.ownerId = ownerId;
        this.activityModel = activityModel;
        this.ownPost = ownPost;
        eventBus = EventBus.getDefault();

        // Injection runs before the dialog exists, so presenter is already set by the time the
        // positive button can call it.
        DaggerMoodsRemoveComponent.builder()
                .moodsRemoveModule(new MoodsRemoveModule(this))
                .build()
                .inject(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        // Type 0 gets the post prompt; any other type gets the ownPost prompt when ownPost is true
        // and the comment prompt otherwise.
        String message = type == 0 ?  this.context.getString(R.string.moods_confirm_delete) : this.ownPost ? this.context.getString(R.string.moods_confirm_delete_p) : this.context.getString(R.string.moods_comment_delete_comment);
        builder.setMessage(message)
                .setPositiveButton(type == 0 ? this.context.getString(R.string.ok) : this.context.getString(R.string.moods_comment_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Offline means no network, or a SIP state that Utils does not count as
                        // registered. When offline, only a postId equal to PENDING_POST_ID goes
                        // on. An empty or ordinary id shows the error dialog and returns; for
                        // example, an empty postId with no network ends here.
                        if (!NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) || !Utils.isRegistered(SipManager.getInstance().getHalfPriceService().getSipState())) {
                            if (TextUtils.isEmpty(MoodsDeleteConfirmationDialog.this.postId) || !MoodsDeleteConfirmationDialog.this.postId.equals(MoodsConstantsUtil.PENDING_POST_ID)) {
                                GenericMaterialDialog errorDialog = new GenericMaterialDialog(MoodsDeleteConfirmationDialog.this.context)
                                        .setDialogType(11)
                                        .setPositiveTextRes(R.string.acc_ok);
                                // negativeText is cleared, leaving the OK text as the only button
                                // text set.
                                errorDialog.negativeText = "";
                                errorDialog.setTitle(MoodsDeleteConfirmationDialog.this.context.getString(R.string.moods_failed_to_delete))
                                        .setIcon(R.drawable.ico_error)
                                        .setMessage(MoodsDeleteConfirmationDialog.this.context.getString(R.string.moods_delete_internet_error))
                                        .show();
                                return;
                            }

                        }
                        if (type == 0) {
                            // The server removal is started and the local row is deleted without
                            // waiting for the result; the upload event with "3" and the manager
                            // refresh follow straight after.
                            presenter.removePost(postId);
                            MoodsDatabaseVariable.deletePost(postId);
                            eventBus.post(new MoodsUploadEvent("3"));
                            if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().moodsManager != null) {
                                HalfPriceAndroidClientActivity.getInstance().moodsManager.refresh(false);
                            }
                        } else if (type == 1) {
                            // A non-empty id that is not pending goes to the server.
                            // PENDING_POST_ID skips the server and reads the local posts for
                            // ownerId and wallId instead.
                            if (!TextUtils.isEmpty(postId) && !postId.equals(MoodsConstantsUtil.PENDING_POST_ID)) {
                                presenter.removeComment(postId);
                            } else {
                                if(!TextUtils.isEmpty(postId) && postId.equals(MoodsConstantsUtil.PENDING_POST_ID)) {
                                    // Results are delivered on the main thread, where the events
                                    // below are posted.
                                    MoodsDatabaseVariable.getPosts(MoodsDeleteConfirmationDialog.this.ownerId, MoodsDeleteConfirmationDialog.this.wallId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<MoodsTable>>() {
                                        @Override
                                        public final void call(List<MoodsTable> moodsTables) {
                                            // An empty result does nothing, and only the first
                                            // row's status is checked.
                                            if (moodsTables.size() > 0){
                                                String status = moodsTables.get(0).getStatus();
                                                // With status "0", the local rows are deleted and a
                                                // sticky repopulate event is sent: OWN_WALL when
                                                // ownerId equals
                                                // PrivatePreference.getCurrentMobile(), otherwise
                                                // OTHER_WALL. Any other status sends a DELETE retry
                                                // event instead.
                                                if(TextUtils.equals(status, "0")){
                                                    MoodsDatabaseVariable.deletePosts(MoodsDeleteConfirmationDialog.this.wallId, MoodsDeleteConfirmationDialog.this.ownerId);
                                                    eventBus.postSticky(new MoodsRepopulateEvent(TextUtils.equals(MoodsDeleteConfirmationDialog.this.ownerId, PrivatePreference.getCurrentMobile()) ? MoodsRepopulateEvent.OWN_WALL : MoodsRepopulateEvent.OTHER_WALL, MoodsDeleteConfirmationDialog.this.wallId, MoodsDeleteConfirmationDialog.this.ownerId, MoodsConstantsUtil.PENDING_POST_ID, null));
                                                }else {
                                                    eventBus.post(new MoodsRetryEvent(MoodsRetryEvent.DELETE, wallId, ownerId, MoodsConstantsUtil.PENDING_POST_ID, null));
                                                }
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public final void call(Throwable throwable) {
                                            // Query errors are only logged, and only in debug
                                            // builds.
                                            if (BuildConfig.DEBUG) {
                                                Log.e(MoodsDeleteConfirmationDialog.this.tag, "ThrowableConsumer.accept: ".concat(String.valueOf(throwable)));
                                            }
                                        }
                                    });
                                }else {
                                    // An empty postId also ends in a DELETE retry event carrying
                                    // PENDING_POST_ID.
                                    eventBus.post(new MoodsRetryEvent(MoodsRetryEvent.DELETE, wallId, ownerId, MoodsConstantsUtil.PENDING_POST_ID, null));
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // The built dialog is kept in the field; the constructor does not show it.
        dialog = builder.create();
    }

    // MoodsRemoveContract.View part
    @Override
    public final void onRemoveSuccess(Object removeResponse) {
        // Type 0 expects a MoodsPostResponse and type 1 a MoodsCommentResponse; a status other
        // than 200 sends no event.
        if (type == 0) {
            MoodsPostResponse removeResponse1 = (MoodsPostResponse) removeResponse;
            if (removeResponse1.getStatus() == 200) {
                // The event type starts at 1, which is kept for the view-post activity or
                // fragment. It becomes 0 for the news feed fragment or for the client activity
                // with no fragment, and 2 for the user wall fragment or activity. The group wall
                // fragment gives 4 and anything else gives -1. For example, the client activity
                // with a MoodsGroupWallFragment yields 4.
                int eventType = 1;
                if (context instanceof HalfPriceAndroidClientActivity) {
                    if (fragment != null) {
                        if (fragment instanceof MoodsNewsFeedFragment) {
                            eventType = 0;
                        } else if (fragment instanceof MoodsViewPostFragment) {
                            // keeps the view-post event type
                        } else if (fragment instanceof MoodsUserWallFragment) {
                            eventType = 2;
                        }else if (fragment instanceof MoodsGroupWallFragment){
                            eventType = 4;
                        }else{
                            eventType = -1;
                        }
                    } else {
                        eventType = 0;
                    }
                } else if (context instanceof MoodsViewPostActivity) {
                    // keeps the view-post event type
                } else if (context instanceof MoodsUserWallActivity) {
                    eventType = 2;
                }else {
                    eventType = -1;
                }
                // Posted sticky, so a subscriber that registers later still receives it; the same
                // model fills both model arguments.
                eventBus.postSticky(new MoodsPostEvent(eventType, 2, position, postId, activityModel, activityModel));
            }
        } else if (type == 1) {
            MoodsCommentResponse removeResponse1 = (MoodsCommentResponse) removeResponse;
            if (removeResponse1.getStatus() == 200) {
                if (activityModel != null) {
                    // An index past the end is clamped to the last comment: with 3 comments and
                    // commentPosition 5, index 2 is removed, and the field keeps the clamped value
                    // for the event.
                    if (commentPosition > activityModel.getCommentList().size() - 1) {
                        commentPosition = activityModel.getCommentList().size() - 1;
                    }
                    activityModel.getCommentList().remove(commentPosition);
                    // The comment count is reset from the list size after the removal so the two
                    // agree.
                    activityModel.getPost().setCommentCount(activityModel.getCommentList().size());
                    eventBus.post(new MoodsCommentEvent(1, 2, position, commentPosition, postId, activityModel, activityModel, null));
                }
            }
        }
    }

    @Override
    public final void showRemovingDialog() {
        // Shows a pop-up with listener code 10, an empty title and a deleting-post or
        // deleting-comment message; other types show nothing.
        if (type == 0) {
            PopUpMaterialDialog popUpDialog = new PopUpMaterialDialog(context).setListenerCode(10);
            popUpDialog.setTitle("");
            popUpDialog.setMessage(VoopeeApplication.getAppContext().getString(R.string.moods_deleting_post))
                    .show();
        } else if (type == 1) {
            PopUpMaterialDialog popUpDialog = new PopUpMaterialDialog(context).setListenerCode(10);
            popUpDialog.setTitle("");
            popUpDialog.setMessage(VoopeeApplication.getAppContext().getString(R.string.moods_deleting_comment))
                    .show();
        }
    }

    @Override
    public final void onRemoveFailed() {
        // Uses the same default bus as the eventBus field and sends a sticky post event with
        // arguments 1 and 4 whatever the type, so comment failures arrive as post events too.
        EventBus.getDefault().postSticky(new MoodsPostEvent(1, 4, position, postId, activityModel, activityModel));
    }

}
