/*
 * Fills the view fields of a MoodsViewPostFragment from an inflated layout and sends clicks on six
 * of those widgets to handler methods on the fragment; unbind undoes all of it. The constructor
 * looks up each widget by id under source, checks its type, and assigns it to the matching
 * fragment field. For clickable widgets it also keeps the View in a private field, so unbind can
 * later remove the listener it attached. The constructor must run first, and unbind may run only
 * once after it: a second call throws.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

import ph.privivex.nce.customviews.OptimizedEditText;
import ph.privivex.nce.moods.view.custom.CirclePageIndicator;
import ph.privivex.nce.moods.view.custom.ExpandableTv;
import ph.privivex.nce.moods.view.custom.WrapContentViewPager;
import ph.privivex.nce.moods.view.custom.WrapRecyclerView;

public class MoodsViewPostFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being bound. unbind sets it to null, and a null here is how a repeated unbind is
   * detected.
   */
  private MoodsViewPostFragment target;

  /**
   * Holds the photo view whose clicks go to onClickPhoto, so unbind can clear its listener without
   * a new lookup.
   */
  private View userPhotoView;

  /**
   * Holds the emote summary view whose clicks go to onClickEmoteSummary, so unbind can detach the
   * listener.
   */
  private View emoteSummaryView;

  /**
   * Holds the send button whose clicks go to onPostComment, so unbind can detach the listener.
   */
  private View postCommentView;

  /**
   * Holds the comment button whose clicks go to showKeyboard, so unbind can detach the listener.
   */
  private View btnCommentView;

  /**
   * Holds the more button whose clicks go to onClickMore, so unbind can detach the listener.
   */
  private View btnMoreView;

  /**
   * Holds the expressions container whose clicks go to onClickExpressions, so unbind can detach
   * the listener.
   */
  private View linearExpressionsView;

  /**
   * Every lookup is required: if an id is missing from source, or the widget has the wrong type,
   * ButterKnife throws an IllegalStateException. The quoted description becomes part of that
   * message, so it names the field, and also the method for clickable widgets. Because of this,
   * once the constructor returns, all fields and all six stored views are non-null.
   */
  @UiThread
  public MoodsViewPostFragment_ViewBinding(final MoodsViewPostFragment target, View source) {
    this.target = target;

    // Reused for each clickable widget, so the same View instance is cast into the field, stored,
    // and given a listener.
    View view;
    target.parentView = Utils.findRequiredViewAsType(source, R.id.rl_viewpost_content, "field 'parentView'", RelativeLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'progressBar'", RelativeLayout.class);
    target.viewPostParent = Utils.findRequiredViewAsType(source, R.id.rl_postparent_v, "field 'viewPostParent'", RelativeLayout.class);
    target.errorLayout = Utils.findRequiredViewAsType(source, R.id.lnr_error, "field 'errorLayout'", LinearLayout.class);
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.scrollViewCompose = Utils.findRequiredViewAsType(source, R.id.sv_compose, "field 'scrollViewCompose'", ScrollView.class);
    target.cardView = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'cardView'", CardView.class);
    // Clickable widgets take two steps, an untyped lookup and then castView, because the raw View
    // is also needed for storing and for the listener.
    view = Utils.findRequiredView(source, R.id.iv_moods_userdp, "field 'userPhoto' and method 'onClickPhoto'");
    target.userPhoto = Utils.castView(view, R.id.iv_moods_userdp, "field 'userPhoto'", ImageView.class);
    userPhotoView = view;
    // The ButterKnife debouncing listener shares one enabled flag across all instances and
    // re-enables it on a later main-thread post. A second tap on any debounced widget before that
    // post is ignored.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPhoto();
      }
    });
    target.userName = Utils.findRequiredViewAsType(source, R.id.tv_moods_username, "field 'userName'", TextView.class);
    target.userPresence = Utils.findRequiredViewAsType(source, R.id.iv_moods_userpresence, "field 'userPresence'", ImageView.class);
    target.timeStamp = Utils.findRequiredViewAsType(source, R.id.tv_moods_timestamp, "field 'timeStamp'", TextView.class);
    target.captionParent = Utils.findRequiredViewAsType(source, R.id.ll_caption_parent, "field 'captionParent'", LinearLayout.class);
    target.contentMessage = Utils.findRequiredViewAsType(source, R.id.tv_moods_message, "field 'contentMessage'", ExpandableTv.class);
    target.postCall = Utils.findRequiredViewAsType(source, R.id.tv_moods_call, "field 'postCall'", ImageView.class);
    target.postSms = Utils.findRequiredViewAsType(source, R.id.tv_moods_sms, "field 'postSms'", ImageView.class);
    target.rl_contact = Utils.findRequiredViewAsType(source, R.id.rl_contact, "field 'rl_contact'", RelativeLayout.class);
    target.gridCardView = Utils.findRequiredViewAsType(source, R.id.gridcardView, "field 'gridCardView'", CardView.class);
    target.gridView = Utils.findRequiredViewAsType(source, R.id.gridView, "field 'gridView'", WrapRecyclerView.class);
    target.mSlideshowLayout = Utils.findRequiredViewAsType(source, R.id.rl_moods_slideshow, "field 'mSlideshowLayout'", CardView.class);
    target.mSlideshowViewPager = Utils.findRequiredViewAsType(source, R.id.vp_moods_slideshow, "field 'mSlideshowViewPager'", WrapContentViewPager.class);
    target.mCirclePageIndicator = Utils.findRequiredViewAsType(source, R.id.vw_viewpager_move_indicator, "field 'mCirclePageIndicator'", CirclePageIndicator.class);
    target.mSlideshowCount = Utils.findRequiredViewAsType(source, R.id.tv_slide_count, "field 'mSlideshowCount'", TextView.class);
    target.commentsSummary = Utils.findRequiredViewAsType(source, R.id.tv_comment_summary, "field 'commentsSummary'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_emote_summary, "field 'emoteSummary' and method 'onClickEmoteSummary'");
    target.emoteSummary = Utils.castView(view, R.id.tv_emote_summary, "field 'emoteSummary'", TextView.class);
    emoteSummaryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEmoteSummary();
      }
    });
    target.commentsRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_comment_list, "field 'commentsRecyclerView'", RecyclerView.class);
    target.composeComment = Utils.findRequiredViewAsType(source, R.id.et_compose_comment, "field 'composeComment'", OptimizedEditText.class);
    // The generic id button is the send control for a composed comment, and its clicks call
    // onPostComment.
    view = Utils.findRequiredView(source, R.id.button, "field 'postComment' and method 'onPostComment'");
    target.postComment = Utils.castView(view, R.id.button, "field 'postComment'", AppCompatImageButton.class);
    postCommentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPostComment();
      }
    });
    // Bound as a plain View with no cast, so any widget type is accepted at this id.
    target.commentsDivider = Utils.findRequiredView(source, R.id.divider, "field 'commentsDivider'");
    // The expression and reaction buttons are only looked up here and get no listener from this
    // class.
    target.btnExpression = Utils.findRequiredViewAsType(source, R.id.btn_expressions, "field 'btnExpression'", ImageButton.class);
    target.btnReaction = Utils.findRequiredViewAsType(source, R.id.btn_reaction, "field 'btnReaction'", ImageButton.class);
    // Clicking the comment button opens the keyboard through showKeyboard; posting a comment uses
    // the separate send button.
    view = Utils.findRequiredView(source, R.id.btn_comment, "field 'btnComment' and method 'showKeyboard'");
    target.btnComment = Utils.castView(view, R.id.btn_comment, "field 'btnComment'", ImageButton.class);
    btnCommentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showKeyboard();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_more, "field 'btnMore' and method 'onClickMore'");
    target.btnMore = Utils.castView(view, R.id.btn_more, "field 'btnMore'", ImageButton.class);
    btnMoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMore();
      }
    });
    target.postSummaryCount = Utils.findRequiredViewAsType(source, R.id.rl_moods_summary, "field 'postSummaryCount'", PercentRelativeLayout.class);
    // Clicks on the expressions container, not on btnExpression, reach onClickExpressions.
    view = Utils.findRequiredView(source, R.id.linearExpressions, "field 'linearExpressions' and method 'onClickExpressions'");
    target.linearExpressions = Utils.castView(view, R.id.linearExpressions, "field 'linearExpressions'", RelativeLayout.class);
    linearExpressionsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickExpressions();
      }
    });
    target.emoteHeart = Utils.findRequiredViewAsType(source, R.id.img_heart, "field 'emoteHeart'", ImageView.class);
    target.emoteSmile = Utils.findRequiredViewAsType(source, R.id.img_smile, "field 'emoteSmile'", ImageView.class);
    target.emoteLaugh = Utils.findRequiredViewAsType(source, R.id.img_lol, "field 'emoteLaugh'", ImageView.class);
    target.emoteSad = Utils.findRequiredViewAsType(source, R.id.img_frown, "field 'emoteSad'", ImageView.class);
    target.emoteWow = Utils.findRequiredViewAsType(source, R.id.img_shocked, "field 'emoteWow'", ImageView.class);
    target.audioParent = Utils.findRequiredViewAsType(source, R.id.lnr_audio, "field 'audioParent'", LinearLayout.class);
    target.audioProgress = Utils.findRequiredViewAsType(source, R.id.seekbar_audio, "field 'audioProgress'", SeekBar.class);
    target.audioDuration = Utils.findRequiredViewAsType(source, R.id.lblAudioDuration, "field 'audioDuration'", TextView.class);
    target.audioPlay = Utils.findRequiredViewAsType(source, R.id.btn_audio_play, "field 'audioPlay'", ImageView.class);
    target.stickerParent = Utils.findRequiredViewAsType(source, R.id.rl_sticker, "field 'stickerParent'", ConstraintLayout.class);
    target.tvSticker = Utils.findRequiredViewAsType(source, R.id.tv_sticker, "field 'tvSticker'", TextView.class);
    target.mImgSticker = Utils.findRequiredViewAsType(source, R.id.imgSticker, "field 'mImgSticker'", AppCompatImageView.class);
    target.moodsRichLink = Utils.findRequiredViewAsType(source, R.id.card_view_rlink, "field 'moodsRichLink'", CardView.class);
    target.llMoodsRichlink = Utils.findRequiredViewAsType(source, R.id.ll_rlink, "field 'llMoodsRichlink'", LinearLayout.class);
    target.infoWrap = Utils.findRequiredViewAsType(source, R.id.info_wrap, "field 'infoWrap'", LinearLayout.class);
    target.imageSet = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageSet'", ImageView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTextView'", TextView.class);
    target.urlTextView = Utils.findRequiredViewAsType(source, R.id.url, "field 'urlTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionTextView'", TextView.class);
    target.errorMessage = Utils.findRequiredViewAsType(source, R.id.tv_error_message, "field 'errorMessage'", TextView.class);
    target.ll_textAreaBar = Utils.findRequiredViewAsType(source, R.id.ll_textAreaBar, "field 'll_textAreaBar'", LinearLayout.class);
    // Like commentsDivider and bottomLine, bound untyped as a plain View.
    target.line = Utils.findRequiredView(source, R.id.line, "field 'line'");
    target.ll_ParentComments = Utils.findRequiredViewAsType(source, R.id.ll_parent_comment, "field 'll_ParentComments'", LinearLayout.class);
    target.linearCompose = Utils.findRequiredViewAsType(source, R.id.linearCompose, "field 'linearCompose'", LinearLayout.class);
    target.youtubeParent = Utils.findRequiredViewAsType(source, R.id.frm_youtube, "field 'youtubeParent'", FrameLayout.class);
    target.youtubeInfo = Utils.findRequiredViewAsType(source, R.id.ll_youtube_info, "field 'youtubeInfo'", LinearLayout.class);
    target.youtubeThumbnail = Utils.findRequiredViewAsType(source, R.id.img_youtube_thumbnail, "field 'youtubeThumbnail'", ImageView.class);
    target.youtubePlay = Utils.findRequiredViewAsType(source, R.id.img_youtube_play, "field 'youtubePlay'", ImageView.class);
    target.youtubeTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'youtubeTitle'", TextView.class);
    target.youtubeUrl = Utils.findRequiredViewAsType(source, R.id.tv_url, "field 'youtubeUrl'", TextView.class);
    target.bottomLine = Utils.findRequiredView(source, R.id.line1, "field 'bottomLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsViewPostFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears fields in the same order the constructor assigned them, so a field added there needs
    // a matching line here.
    target.parentView = null;
    target.progressBar = null;
    target.viewPostParent = null;
    target.errorLayout = null;
    target.scrollView = null;
    target.scrollViewCompose = null;
    target.cardView = null;
    target.userPhoto = null;
    target.userName = null;
    target.userPresence = null;
    target.timeStamp = null;
    target.captionParent = null;
    target.contentMessage = null;
    target.postCall = null;
    target.postSms = null;
    target.rl_contact = null;
    target.gridCardView = null;
    target.gridView = null;
    target.mSlideshowLayout = null;
    target.mSlideshowViewPager = null;
    target.mCirclePageIndicator = null;
    target.mSlideshowCount = null;
    target.commentsSummary = null;
    target.emoteSummary = null;
    target.commentsRecyclerView = null;
    target.composeComment = null;
    target.postComment = null;
    target.commentsDivider = null;
    target.btnExpression = null;
    target.btnReaction = null;
    target.btnComment = null;
    target.btnMore = null;
    target.postSummaryCount = null;
    target.linearExpressions = null;
    target.emoteHeart = null;
    target.emoteSmile = null;
    target.emoteLaugh = null;
    target.emoteSad = null;
    target.emoteWow = null;
    target.audioParent = null;
    target.audioProgress = null;
    target.audioDuration = null;
    target.audioPlay = null;
    target.stickerParent = null;
    target.tvSticker = null;
    target.mImgSticker = null;
    target.moodsRichLink = null;
    target.llMoodsRichlink = null;
    target.infoWrap = null;
    target.imageSet = null;
    target.titleTextView = null;
    target.urlTextView = null;
    target.descriptionTextView = null;
    target.errorMessage = null;
    target.ll_textAreaBar = null;
    target.line = null;
    target.ll_ParentComments = null;
    target.linearCompose = null;
    target.youtubeParent = null;
    target.youtubeInfo = null;
    target.youtubeThumbnail = null;
    target.youtubePlay = null;
    target.youtubeTitle = null;
    target.youtubeUrl = null;
    target.bottomLine = null;

    // Removing the listeners stops later clicks from reaching a fragment whose fields are already
    // null. These six views are never null here, because the constructor throws before returning
    // if any one is missing.
    userPhotoView.setOnClickListener(null);
    userPhotoView = null;
    emoteSummaryView.setOnClickListener(null);
    emoteSummaryView = null;
    postCommentView.setOnClickListener(null);
    postCommentView = null;
    btnCommentView.setOnClickListener(null);
    btnCommentView = null;
    btnMoreView.setOnClickListener(null);
    btnMoreView = null;
    linearExpressionsView.setOnClickListener(null);
    linearExpressionsView = null;
  }
}
