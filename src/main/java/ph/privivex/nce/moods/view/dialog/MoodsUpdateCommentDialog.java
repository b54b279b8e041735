/*
 * Builds and holds an alert dialog for editing an existing comment on a post. The constructor
 * stores where the comment sits and injects the presenter with this object as the contract View.
 * It then builds the dialog and forces the soft keyboard open; it does not show the dialog itself.
 * On confirm, if the network, SIP and auth token checks pass, the encoded text is sent through the
 * presenter's service API. Otherwise the text goes to the presenter's failure path. The two
 * contract callbacks either update the cached comment and post a MoodsCommentEvent, or store the
 * comment as pending and post a MoodsRetryEvent.
 */
package ph.privivex.nce.moods.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.moods.component.DaggerMoodsUpdateCommentComponent;
import ph.privivex.nce.moods.contract.MoodsUpdateCommentContract;
import ph.privivex.nce.moods.database.MoodsDatabaseVariable;
import ph.privivex.nce.moods.event.MoodsCommentEvent;
import ph.privivex.nce.moods.event.MoodsRetryEvent;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsBodyModel;
import ph.privivex.nce.moods.model.MoodsCommentListModel;
import ph.privivex.nce.moods.model.MoodsCommentResponse;
import ph.privivex.nce.moods.model.MoodsContentModel;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.model.MoodsSourceContentModel;
import ph.privivex.nce.moods.module.MoodsUpdateCommentModule;
import ph.privivex.nce.moods.presenter.MoodsUpdateCommentPresenter;
import ph.privivex.nce.moods.service.MoodsServiceImpl;
import ph.privivex.nce.moods.util.MoodsStringUtil;
import ph.privivex.nce.moods.util.RetryWithDelay;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;
import ph.privivex.nce.moods.view.activity.MoodsViewPostActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MoodsUpdateCommentDialog implements MoodsUpdateCommentContract.View {
    public final String logTag = this.getClass().getSimpleName();
    /**
     * Built in the constructor; the text watcher casts it to AlertDialog to reach the positive
     * button, so it must be set before any text change after construction.
     */
    Dialog dialog;
    private Context context;
    /**
     * Passed through unchanged as the position in the posted MoodsCommentEvent.
     */
    private int position;
    /**
     * Index into postActivityModel's comment list; createDialog may lower it, and onCommentUpdated
     * writes to that same index.
     */
    private int commentIndex;
    private String postId;
    private String commentId;
    /**
     * activityModel is only forwarded in the event; postActivityModel supplies the comment list
     * and the post body, and its comment entry is updated in place.
     */
    private MoodsActivityModel activityModel, postActivityModel;
    private EventBus eventBus;
    private Handler handler = new Handler();
    private InputMethodManager inputMethodManager;

    @Inject
    MoodsUpdateCommentPresenter presenter;

    public MoodsUpdateCommentDialog(Context context, int position, int commentIndex, String postId, String commentId, MoodsActivityModel activityModel, MoodsActivityModel postActivityModel) {
        this.context = context;
        this.position = position;
        this.commentIndex = commentIndex;
        this.postId = postId;
        this.commentId = commentId;
        this.activityModel = activityModel;
        this.postActivityModel = postActivityModel;
        eventBus = EventBus.getDefault();
        inputMethodManager = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The module receives this dialog as the View, so the injected presenter's contract
        // callbacks land on this instance; presenter is read later in the positive button handler.
        DaggerMoodsUpdateCommentComponent.builder()
                .moodsUpdateCommentModule(new MoodsUpdateCommentModule(this))
                .build()
                .inject(this);

        dialog = createDialog();
        // SHOW_FORCED opens the keyboard before the dialog is shown; both button handlers hide it
        // again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private Dialog createDialog() {
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        String txtMessage;
        List<MoodsCommentListModel> commentList = postActivityModel.getCommentList();
        // Only an index past the end is clamped, so the list must hold at least one comment; for
        // example, with 3 comments and commentIndex 5, the index becomes 2.
        if (commentList != null && commentList.size() > 0 && commentIndex > commentList.size() - 1) {
            commentIndex = commentList.size() - 1;
        }

        try {
            // Comment text is stored encoded (the positive handler encodes before sending); when
            // decoding throws IllegalArgumentException, the raw stored text is shown instead.
            txtMessage = MoodsStringUtil.decode(commentList.get(commentIndex).getData().getMoodsBodyModel().getTxt());
        } catch (IllegalArgumentException ex) {
            txtMessage = commentList.get(commentIndex).getData().getMoodsBodyModel().getTxt();
        }
        editText.setText(txtMessage);
        // Puts the caret after the last character so the user continues typing at the end.
        editText.setSelection(txtMessage.length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means whitespace-only input disables Update; any visible character
                // enables it again.
                if (s.toString().trim().length() > 0) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // setCancelable(false) stops back presses and outside touches from closing it, so only the
        // two buttons close it.
        return new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(VoopeeApplication.getAppContext().getString(R.string.edit_comment))
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton(R.string.update_post, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Checks network and SIP first; if either fails, a warning dialog is shown
                        // and nothing is sent.
                        if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())
                                && Utils.isSipConnected(SipManager.getInstance().getHalfPriceService().getSipState())) {
                            // After trimming and removing spaces the text must be non-empty;
                            // otherwise the handler does nothing else.
                            if (!TextUtils.isEmpty(editText.getText().toString().trim().replace(" ", ""))) {
                                // Hides the keyboard while editText still has a window token,
                                // before dismissing.
                                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                dialog.dismiss();

                                String text = editText.getText().toString().trim();
                                // Source content and media come from the post, not from the
                                // comment, and are copied into the new body.
                                MoodsSourceContentModel sourceContentModel = postActivityModel.getPost().getData()
                                        .getMoodsBodyModel().getMoodsSourceContentModel();
                                List<MoodsMediaModel> mediaModels = postActivityModel.getPost().getData()
                                        .getMoodsBodyModel().getMoodsMediaModel();
                                MoodsServiceImpl moodsService = presenter.moodsService;
                                // Loads authToken, which the next check reads; an empty token
                                // sends the comment down the failure path.
                                moodsService.loadAuthToken();
                                // Network and SIP are checked again, so a drop since the first
                                // check also ends in the failure path.
                                if (!TextUtils.isEmpty(moodsService.authToken)
                                        && NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())
                                        && Utils.isSipConnected(SipManager.getInstance().getHalfPriceService().getSipState())) {
                                    // Encoded here and decoded in createDialog when the comment is
                                    // edited again.
                                    String encodedText = MoodsStringUtil.encode(text);
                                    MoodsContentModel contentModel = new MoodsContentModel();
                                    MoodsBodyModel bodyModel = new MoodsBodyModel();
                                    bodyModel.setTxt(encodedText);
                                    bodyModel.setMoodsSourceContentModel(sourceContentModel);
                                    // A null or empty media list leaves the body's media unset.
                                    if (mediaModels != null && mediaModels.size() > 0) {
                                        bodyModel.setMoodsMediaModel(mediaModels);
                                    }
                                    contentModel.setBody(bodyModel);
                                    // The request carries the token, the serialized content model
                                    // and postId. commentId goes only to the MoodsServiceImpl.UpdateCommentObserver
                                    // callback.
                                    moodsService.moodsApi.updateComment(moodsService.authToken, contentModel.toString(), postId)
                                            .retryWhen(new RetryWithDelay(1))
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new MoodsServiceImpl.UpdateCommentObserver(moodsService, presenter, contentModel, postId, commentId));
                                    // Skips the failure call below once the request has been
                                    // subscribed.
                                    return;
                                }
                                // not sent; hand the comment back to the presenter for a later retry
                                presenter.onUpdateCommentFailed(text, postId, commentId, -1);
                            }
                        } else {

                            GenericMaterialDialog sipDialog = new GenericMaterialDialog(context).setDialogType(11);
                            // title is a static field, so this value is shared by every
                            // GenericMaterialDialog, not only this one.
                            GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(R.string.sip_not_connected_title);
                            GenericMaterialDialog positiveDialog = sipDialog.setPositiveTextRes(R.string.sip_not_connected_okay);
                            positiveDialog.negativeText = "";
                            positiveDialog.setIcon(R.drawable.ic_warning)
                                    .setMessage(VoopeeApplication.getAppContext().getString(R.string.sip_not_connected_message))
                                    .show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Same order as the positive path: keyboard first, then dismiss.
                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                })
                .create();
    }

    @Override
    public final void onCommentUpdated(String content, MoodsCommentResponse response) {
        // COMMENT EVENT
        // ACTIVITY TYPE
        int activityType = -1;
        // Updates the cached comment in place with the server's timestamps and new id, the sent
        // content and the current user, so listeners of the event read fresh data.
        MoodsCommentListModel commentList = postActivityModel.getCommentList().get(commentIndex);
        commentList.setCreated(response.getCreated());
        commentList.setCreatedTs(response.getCreatedTs());
        commentList.setUpdated(response.getUpdated());
        commentList.setUpdatedTs(response.getUpdatedTs());
        commentList.setData(content);
        commentList.setId(response.getCommentId());
        commentList.setUser(Common.getInstance().getUser());
        // Event activity type from the host: 0 for the main client activity, 1 for the post view,
        // 2 for the user wall, and -1 for any other context.
        if (context instanceof HalfPriceAndroidClientActivity) {
            activityType = 0;
        } else if (context instanceof MoodsViewPostActivity) {
            activityType = 1;
        } else if (context instanceof MoodsUserWallActivity) {
            activityType = 2;
        }

        MoodsCommentEvent commentEvent = new MoodsCommentEvent(activityType, 1, position, commentIndex,
                postId, activityModel, postActivityModel, null);
        eventBus.post(commentEvent);
    }

    @Override
    public final void savePendingComment(final String postId, final String content, final String commentId) {
        // The event is posted only after the insert emits its row result, so retry handlers can
        // find the stored pending comment.
        MoodsDatabaseVariable.insertPendingComment(postId, commentId, content, "")
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        new StringBuilder("aLong :: ").append(aLong);

                        // Retry event
                        MoodsRetryEvent commentEvent = new MoodsRetryEvent(MoodsRetryEvent.UPDATE_COMMENT, postId, commentId, content, null);
                        eventBus.post(commentEvent);
                    }
                });
    }
}
