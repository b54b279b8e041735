/*
 * Ties a MoodsViewPostActivity to the views of its post screen: the toolbar, the loading and error
 * layouts, the author header, the message body, the image slideshow, the comments list and
 * composer, the reaction controls, the audio player, the sticker and the link preview. The
 * constructor runs once per layout on the main thread. It writes each looked-up view into a field
 * of the activity, and for six views it installs a click listener that calls back into the
 * activity. Those six views are also held here, so unbind, which may run only once, can detach
 * their listeners after it has nulled every activity field.
 */
package ph.privivex.nce.moods.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.R;

import ph.privivex.nce.moods.view.custom.CirclePageIndicator;
import ph.privivex.nce.moods.view.custom.ExpandableTv;
import ph.privivex.nce.moods.view.custom.WrapContentViewPager;
import ph.privivex.nce.moods.view.custom.WrapRecyclerView;

public class MoodsViewPostActivity_ViewBinding implements Unbinder {
  private MoodsViewPostActivity target;

  /**
   * Each of these six fields keeps a view that carries a click listener, so unbind can still reach
   * that view after the matching activity field is set to null.
   */
  private View viewUserPhoto;

  private View viewUserName;

  private View viewEmoteSummary;

  private View viewPostComment;

  private View viewBtnMore;

  private View viewLinearExpressions;

  /**
   * Binds against source, the root that is searched for views. If any required view is missing or
   * has the wrong type, the constructor throws partway through, and the activity fields assigned
   * before that point stay assigned.
   */
  @UiThread
  public MoodsViewPostActivity_ViewBinding(final MoodsViewPostActivity target, View source) {
    this.target = target;

    // A scratch reference reused for each view that needs both a field and a listener. The view is
    // looked up untyped first, so the same instance can receive the listener after the cast.
    View view;
    // The toolbar id is taken from the Google Play services R class imported above, not from
    // ph.privivex.nce.R. The url lookup further down uses the same class.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.progressBar = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.progress_bar, "field 'progressBar'", RelativeLayout.class);
    target.viewPostParent = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.view_post_parent, "field 'viewPostParent'", RelativeLayout.class);
    target.errorLayout = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.error_layout, "field 'errorLayout'", LinearLayout.class);
    // The scrollView id, and the title id below, come from the Facebook SDK's R class. Each lookup
    // still searches this activity's layout under source.
    target.scrollView = Utils.findRequiredViewAsType(source, com.facebook.R.id.scrollView, "field 'scrollView'", NestedScrollView.class);
    target.cardView = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.card_view, "field 'cardView'", CardView.class);
    // The description string names both the field and the handler, and it appears in the exception
    // message if the view is absent.
    view = Utils.findRequiredView(source, ph.privivex.nce.R.id.user_photo, "field 'userPhoto' and method 'onClickPhoto'");
    // castView checks the type separately, so a view that exists but is not an ImageView fails
    // here with a message that names only the field.
    target.userPhoto = Utils.castView(view, ph.privivex.nce.R.id.user_photo, "field 'userPhoto'", ImageView.class);
    viewUserPhoto = view;
    // Butter Knife's debouncing listener drops a click that arrives while an earlier click from
    // any bound view is still being handled in the same frame. A fast double tap therefore calls
    // the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPhoto();
      }
    });
    view = Utils.findRequiredView(source, ph.privivex.nce.R.id.user_name, "field 'userName' and method 'onClickName'");
    target.userName = Utils.castView(view, ph.privivex.nce.R.id.user_name, "field 'userName'", TextView.class);
    viewUserName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickName();
      }
    });
    target.userPresence = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.user_presence, "field 'userPresence'", ImageView.class);
    target.timeStamp = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.timeStamp, "field 'timeStamp'", TextView.class);
    // contentMessage, gridView and the slideshow pager and indicator use the app's own custom view
    // classes. The layout must declare those classes, or subclasses of them, for the type checks
    // to pass.
    target.contentMessage = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.content_message, "field 'contentMessage'", ExpandableTv.class);
    target.postCall = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.post_call, "field 'postCall'", ImageView.class);
    target.postSms = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.post_sms, "field 'postSms'", ImageView.class);
    target.gridView = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.gridView, "field 'gridView'", WrapRecyclerView.class);
    target.mSlideshowLayout = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.slideshow_layout, "field 'mSlideshowLayout'", CardView.class);
    target.mSlideshowViewPager = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.slideshow_view_pager, "field 'mSlideshowViewPager'", WrapContentViewPager.class);
    target.mCirclePageIndicator = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.slideshow_dots, "field 'mCirclePageIndicator'", CirclePageIndicator.class);
    target.mSlideshowCount = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.slideshow_count, "field 'mSlideshowCount'", TextView.class);
    target.commentsSummary = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.comments_summary, "field 'commentsSummary'", TextView.class);
    // emoteSummary is bound the same way as the header views: a typed field plus a debounced click
    // that calls onClickEmoteSummary.
    view = Utils.findRequiredView(source, ph.privivex.nce.R.id.emote_summary, "field 'emoteSummary' and method 'onClickEmoteSummary'");
    target.emoteSummary = Utils.castView(view, ph.privivex.nce.R.id.emote_summary, "field 'emoteSummary'", TextView.class);
    viewEmoteSummary = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEmoteSummary();
      }
    });
    target.commentsRecyclerView = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.comments_recycler_view, "field 'commentsRecyclerView'", RecyclerView.class);
    target.composeComment = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.compose_comment, "field 'composeComment'", EditText.class);
    // post_comment is the only view with two handlers in its description, and the listener below
    // calls both of them.
    view = Utils.findRequiredView(source, ph.privivex.nce.R.id.post_comment, "field 'postComment', method 'onPostComment', and method 'onClickBtnComment'");
    target.postComment = Utils.castView(view, ph.privivex.nce.R.id.post_comment, "field 'postComment'", AppCompatImageButton.class);
    viewPostComment = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // onPostComment runs before onClickBtnComment on every click. Swapping these two calls
        // would change the order in which the activity reacts to a single tap.
        target.onPostComment();
        target.onClickBtnComment();
      }
    });
    // commentsDivider is kept as a plain View, so any view type in the layout is accepted for this
    // id.
    target.commentsDivider = Utils.findRequiredView(source, ph.privivex.nce.R.id.comments_divider, "field 'commentsDivider'");
    target.btnExpression = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_expression, "field 'btnExpression'", ImageButton.class);
    target.btnReaction = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_reaction, "field 'btnReaction'", ImageButton.class);
    target.btnComment = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_comment, "field 'btnComment'", ImageButton.class);
    view = Utils.findRequiredView(source, ph.privivex.nce.R.id.btn_more, "field 'btnMore' and method 'onClickMore'");
    target.btnMore = Utils.castView(view, ph.privivex.nce.R.id.btn_more, "field 'btnMore'", ImageButton.class);
    viewBtnMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMore();
      }
    });
    // postSummaryCount is typed as the percent support library's PercentRelativeLayout, so the
    // layout element must be of that type.
    target.postSummaryCount = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.postSummaryCount, "field 'postSummaryCount'", PercentRelativeLayout.class);
    view = Utils.findRequiredView(source, ph.privivex.nce.R.id.linearExpressions, "field 'linearExpressions' and method 'onClickExpressions'");
    target.linearExpressions = Utils.castView(view, ph.privivex.nce.R.id.linearExpressions, "field 'linearExpressions'", LinearLayout.class);
    viewLinearExpressions = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickExpressions();
      }
    });
    // The five emote images, and the small and big emotion buttons below them, are bound as fields
    // only. No click listener is set for any of them here, so any handling has to come from the
    // activity itself.
    target.emoteHeart = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.emote_heart, "field 'emoteHeart'", ImageView.class);
    target.emoteSmile = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.emote_smile, "field 'emoteSmile'", ImageView.class);
    target.emoteLaugh = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.emote_laugh, "field 'emoteLaugh'", ImageView.class);
    target.emoteSad = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.emote_sad, "field 'emoteSad'", ImageView.class);
    target.emoteWow = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.emote_wow, "field 'emoteWow'", ImageView.class);
    target.linearSmallEmotions = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.linear_small_emotions, "field 'linearSmallEmotions'", RelativeLayout.class);
    target.btnEmotionHeartSmall = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_heart_small, "field 'btnEmotionHeartSmall'", ImageButton.class);
    target.btnEmotionSmileSmall = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_smile_small, "field 'btnEmotionSmileSmall'", ImageButton.class);
    target.btnEmotionLaughSmall = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_laugh_small, "field 'btnEmotionLaughSmall'", ImageButton.class);
    target.btnEmotionSadSmall = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_sad_small, "field 'btnEmotionSadSmall'", ImageButton.class);
    target.btnEmotionWowSmall = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_wow_small, "field 'btnEmotionWowSmall'", ImageButton.class);
    target.linearBigEmotions = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.linear_big_emotions, "field 'linearBigEmotions'", RelativeLayout.class);
    target.btnEmotionHeartBig = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_heart_big, "field 'btnEmotionHeartBig'", ImageButton.class);
    target.btnEmotionSmileBig = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_smile_big, "field 'btnEmotionSmileBig'", ImageButton.class);
    target.btnEmotionLaughBig = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_laugh_big, "field 'btnEmotionLaughBig'", ImageButton.class);
    target.btnEmotionSadBig = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_sad_big, "field 'btnEmotionSadBig'", ImageButton.class);
    target.btnEmotionWowBig = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.btn_emotion_wow_big, "field 'btnEmotionWowBig'", ImageButton.class);
    target.audioParent = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.audio_parent, "field 'audioParent'", LinearLayout.class);
    // The seek bar and the play image are bound only as fields, with no listener attached to them
    // in this binding.
    target.audioProgress = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.audio_progress, "field 'audioProgress'", SeekBar.class);
    target.audioDuration = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.audio_duration, "field 'audioDuration'", TextView.class);
    target.audioPlay = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.audio_play, "field 'audioPlay'", ImageView.class);
    target.stickerParent = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.sticker_parent, "field 'stickerParent'", ConstraintLayout.class);
    target.tvSticker = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.tvSticker, "field 'tvSticker'", TextView.class);
    target.mImgSticker = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.imgSticker, "field 'mImgSticker'", AppCompatImageView.class);
    target.moodsRichLink = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.moods_rich_link, "field 'moodsRichLink'", CardView.class);
    target.infoWrap = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.custom_info_wrap, "field 'infoWrap'", LinearLayout.class);
    target.imageSet = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.custom_image_set, "field 'imageSet'", ImageView.class);
    // Of the three link-preview text fields, title and url use ids from library R classes, while
    // the description uses the app's own content id.
    target.titleTextView = Utils.findRequiredViewAsType(source, com.facebook.R.id.title, "field 'titleTextView'", TextView.class);
    target.urlTextView = Utils.findRequiredViewAsType(source, R.id.url, "field 'urlTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.content, "field 'descriptionTextView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsViewPostActivity target = this.target;
    // The null check makes a second unbind fail loudly instead of clearing an already cleared
    // binding again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first means the binding no longer holds the activity, even if a later
    // step throws.
    this.target = null;

    // Every view field set in the constructor is cleared here, so a reference to the activity no
    // longer keeps the old view tree alive.
    target.mToolbar = null;
    target.progressBar = null;
    target.viewPostParent = null;
    target.errorLayout = null;
    target.scrollView = null;
    target.cardView = null;
    target.userPhoto = null;
    target.userName = null;
    target.userPresence = null;
    target.timeStamp = null;
    target.contentMessage = null;
    target.postCall = null;
    target.postSms = null;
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
    target.linearSmallEmotions = null;
    target.btnEmotionHeartSmall = null;
    target.btnEmotionSmileSmall = null;
    target.btnEmotionLaughSmall = null;
    target.btnEmotionSadSmall = null;
    target.btnEmotionWowSmall = null;
    target.linearBigEmotions = null;
    target.btnEmotionHeartBig = null;
    target.btnEmotionSmileBig = null;
    target.btnEmotionLaughBig = null;
    target.btnEmotionSadBig = null;
    target.btnEmotionWowBig = null;
    target.audioParent = null;
    target.audioProgress = null;
    target.audioDuration = null;
    target.audioPlay = null;
    target.stickerParent = null;
    target.tvSticker = null;
    target.mImgSticker = null;
    target.moodsRichLink = null;
    target.infoWrap = null;
    target.imageSet = null;
    target.titleTextView = null;
    target.urlTextView = null;
    target.descriptionTextView = null;

    // Listeners are detached through the views kept in this class because the activity fields were
    // already nulled above. Each anonymous listener holds the activity, so a listener left on its
    // view would keep the activity reachable from that view.
    viewUserPhoto.setOnClickListener(null);
    viewUserPhoto = null;
    viewUserName.setOnClickListener(null);
    viewUserName = null;
    viewEmoteSummary.setOnClickListener(null);
    viewEmoteSummary = null;
    viewPostComment.setOnClickListener(null);
    viewPostComment = null;
    viewBtnMore.setOnClickListener(null);
    viewBtnMore = null;
    viewLinearExpressions.setOnClickListener(null);
    viewLinearExpressions = null;
  }
}
