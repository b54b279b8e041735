/*
 * Connects one post row's views to a MoodsPostsAdapter.ItemViewHolder. The constructor looks up
 * each child view of the row by resource ID and stores it in a field of the holder, and unbind
 * later clears those same fields. The binding keeps the holder in target between the two calls, so
 * the order is: construct once, use the holder's fields while bound, then call unbind once. Every
 * lookup is required, so the row layout must contain all of these views with the expected types. A
 * layout that leaves one out makes binding fail with an exception rather than leave that field
 * null.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.R;
import com.pkmmte.circularimageview.CircularImageView;

import ph.privivex.nce.moods.view.custom.CirclePageIndicator;
import ph.privivex.nce.moods.view.custom.ExpandableTv;
import ph.privivex.nce.moods.view.custom.WrapContentViewPager;
import ph.privivex.nce.moods.view.custom.WrapRecyclerView;

public class MoodsPostsAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder this binding fills. The constructor sets it and unbind resets it to null, and that
   * null is how unbind detects a second call.
   */
  private MoodsPostsAdapter.ItemViewHolder target;

  /**
   * Runs on the UI thread because it reads the view tree of source, the row view, and writes into
   * target. Each findRequiredViewAsType call searches source's hierarchy for the ID and throws
   * IllegalStateException, naming the quoted field, when the view is absent or is not of the
   * requested class.
   */
  @UiThread
  public MoodsPostsAdapter$ItemViewHolder_ViewBinding(MoodsPostsAdapter.ItemViewHolder target,
      View source) {
    // The holder is stored before any lookup so that unbind can reach it. If a lookup below
    // throws, the constructor does not complete.
    this.target = target;

    // Each lookup is independent of the others, so their order only decides which missing view is
    // reported first when the layout lacks several.
    target.parent = Utils.findRequiredViewAsType(source, R.id.post_parent_CardView, "field 'parent'", CardView.class);
    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.post_userPhoto, "field 'userPhoto'", CircularImageView.class);
    target.postNameParent = Utils.findRequiredViewAsType(source, R.id.post_ll_name_parent, "field 'postNameParent'", RelativeLayout.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.post_user_name, "field 'userName'", TextView.class);
    target.userPresence = Utils.findRequiredViewAsType(source, R.id.post_user_presence, "field 'userPresence'", ImageView.class);
    target.timeStamp = Utils.findRequiredViewAsType(source, R.id.post_time_stamp, "field 'timeStamp'", TextView.class);
    // Unlike its neighbours, this lookup passes a numeric ID literal instead of an R.id constant.
    // The view found there must still be a LinearLayout.
    target.captionParent = Utils.findRequiredViewAsType(source, 2131297768, "field 'captionParent'", LinearLayout.class);
    target.contentMessage = Utils.findRequiredViewAsType(source, R.id.post_content_message, "field 'contentMessage'", ExpandableTv.class);
    target.postCall = Utils.findRequiredViewAsType(source, R.id.post_call, "field 'postCall'", ImageView.class);
    target.postSms = Utils.findRequiredViewAsType(source, R.id.post_sms, "field 'postSms'", ImageView.class);
    // gridView must be a WrapRecyclerView and gridCardView, bound further down, is the CardView
    // with the moodGridViewContainer ID, so both views have to be present in the row.
    target.gridView = Utils.findRequiredViewAsType(source, R.id.moodGridView, "field 'gridView'", WrapRecyclerView.class);
    target.commentsSummary = Utils.findRequiredViewAsType(source, R.id.txt_moodsComments, "field 'commentsSummary'", TextView.class);
    target.commentsRecyclerView = Utils.findRequiredViewAsType(source, R.id.mood_comments_recyclerview, "field 'commentsRecyclerView'", RecyclerView.class);
    // findRequiredView takes no type, so commentsDivider is only checked for presence and is held
    // as a plain View. bottomLine at the end is bound the same way.
    target.commentsDivider = Utils.findRequiredView(source, R.id.mood_posts_comment_divider, "field 'commentsDivider'");
    // The four action buttons must all be ImageButton. Changing one to another widget type in the
    // layout makes this constructor throw.
    target.btnExpression = Utils.findRequiredViewAsType(source, R.id.btnExpressionEmotes, "field 'btnExpression'", ImageButton.class);
    target.btnReaction = Utils.findRequiredViewAsType(source, R.id.btnReaction, "field 'btnReaction'", ImageButton.class);
    target.btnComment = Utils.findRequiredViewAsType(source, R.id.btnComment, "field 'btnComment'", ImageButton.class);
    target.btnMore = Utils.findRequiredViewAsType(source, R.id.btnMore, "field 'btnMore'", ImageButton.class);
    target.postSummaryCount = Utils.findRequiredViewAsType(source, R.id.post_summary_count, "field 'postSummaryCount'", PercentRelativeLayout.class);
    target.emoteSummary = Utils.findRequiredViewAsType(source, R.id.emoteComSummary, "field 'emoteSummary'", TextView.class);
    // Field names and IDs differ for two of the five emote icons: emoteSmile binds emoteLike and
    // emoteLaugh binds emoteHaha. Match by ID, not by field name, when editing the layout.
    target.emoteHeart = Utils.findRequiredViewAsType(source, R.id.emoteHeart, "field 'emoteHeart'", ImageView.class);
    target.emoteSmile = Utils.findRequiredViewAsType(source, R.id.emoteLike, "field 'emoteSmile'", ImageView.class);
    target.emoteLaugh = Utils.findRequiredViewAsType(source, R.id.emoteHaha, "field 'emoteLaugh'", ImageView.class);
    target.emoteSad = Utils.findRequiredViewAsType(source, R.id.emoteSad, "field 'emoteSad'", ImageView.class);
    target.emoteWow = Utils.findRequiredViewAsType(source, R.id.emoteWow, "field 'emoteWow'", ImageView.class);
    target.linearExpressions = Utils.findRequiredViewAsType(source, R.id.item_moods_relative_expressions, "field 'linearExpressions'", RelativeLayout.class);
    // The audio player views form one group: the parent LinearLayout, a SeekBar for progress, a
    // TextView for duration and an ImageView for the play control.
    target.audioParent = Utils.findRequiredViewAsType(source, R.id.mood_audio_parent, "field 'audioParent'", LinearLayout.class);
    target.audioProgress = Utils.findRequiredViewAsType(source, R.id.mood_audio_progress, "field 'audioProgress'", SeekBar.class);
    target.audioDuration = Utils.findRequiredViewAsType(source, R.id.mood_audio_duration, "field 'audioDuration'", TextView.class);
    target.audioPlay = Utils.findRequiredViewAsType(source, R.id.mood_audio_play, "field 'audioPlay'", ImageView.class);
    target.stickerParent = Utils.findRequiredViewAsType(source, R.id.sticker_parent, "field 'stickerParent'", ConstraintLayout.class);
    target.tvSticker = Utils.findRequiredViewAsType(source, R.id.tv_sticker, "field 'tvSticker'", TextView.class);
    target.mImgSticker = Utils.findRequiredViewAsType(source, R.id.img_sticker, "field 'mImgSticker'", AppCompatImageView.class);
    // The slideshow views are a CardView, a WrapContentViewPager, a CirclePageIndicator and a
    // count TextView, each required even for posts with no images.
    target.mSlideshowLayout = Utils.findRequiredViewAsType(source, R.id.slideshow_layout, "field 'mSlideshowLayout'", CardView.class);
    target.mSlideshowViewPager = Utils.findRequiredViewAsType(source, R.id.slideshow_viewpager, "field 'mSlideshowViewPager'", WrapContentViewPager.class);
    target.mCirclePageIndicator = Utils.findRequiredViewAsType(source, R.id.slideshow_circleindicator, "field 'mCirclePageIndicator'", CirclePageIndicator.class);
    target.mSlideshowCount = Utils.findRequiredViewAsType(source, R.id.slideshow_count, "field 'mSlideshowCount'", TextView.class);
    // moodsRichLink is the outer CardView of the link preview and llMoodsRichLink is the
    // LinearLayout inside it. The title, url and description views below also belong to it.
    target.moodsRichLink = Utils.findRequiredViewAsType(source, R.id.post_rich_link_parent, "field 'moodsRichLink'", CardView.class);
    target.llMoodsRichLink = Utils.findRequiredViewAsType(source, R.id.post_rich_link, "field 'llMoodsRichLink'", LinearLayout.class);
    target.gridCardView = Utils.findRequiredViewAsType(source, R.id.moodGridViewContainer, "field 'gridCardView'", CardView.class);
    target.infoWrap = Utils.findRequiredViewAsType(source, R.id.info_wrap, "field 'infoWrap'", LinearLayout.class);
    target.imageSet = Utils.findRequiredViewAsType(source, R.id.image_set, "field 'imageSet'", ImageView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTextView'", TextView.class);
    // The url view's ID comes from com.google.android.gms.R, not the R used for the other lookups.
    // It must resolve to the ID the row layout actually uses.
    target.urlTextView = Utils.findRequiredViewAsType(source, com.google.android.gms.R.id.url, "field 'urlTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionTextView'", TextView.class);
    target.rl_contact = Utils.findRequiredViewAsType(source, R.id.rl_contact, "field 'rl_contact'", RelativeLayout.class);
    target.ll_CommentsParent = Utils.findRequiredViewAsType(source, R.id.ll_CommentsParent, "field 'll_CommentsParent'", LinearLayout.class);
    target.post_caption_parent = Utils.findRequiredViewAsType(source, R.id.post_caption_parent, "field 'post_caption_parent'", LinearLayout.class);
    // The video preview group is a FrameLayout parent holding an info LinearLayout, a thumbnail,
    // title and URL texts, and a play ImageView.
    target.youtubeParent = Utils.findRequiredViewAsType(source, R.id.youtube_parent, "field 'youtubeParent'", FrameLayout.class);
    target.youtubeInfo = Utils.findRequiredViewAsType(source, R.id.youtube_info, "field 'youtubeInfo'", LinearLayout.class);
    target.youtubeThumbnail = Utils.findRequiredViewAsType(source, R.id.youtube_thumbnail, "field 'youtubeThumbnail'", ImageView.class);
    target.youtubeTitle = Utils.findRequiredViewAsType(source, R.id.youtube_title, "field 'youtubeTitle'", TextView.class);
    target.youtubeUrl = Utils.findRequiredViewAsType(source, R.id.youtube_url, "field 'youtubeUrl'", TextView.class);
    target.youtubePlay = Utils.findRequiredViewAsType(source, R.id.youtube_play, "field 'youtubePlay'", ImageView.class);
    target.bottomLine = Utils.findRequiredView(source, R.id.line1, "field 'bottomLine'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsPostsAdapter.ItemViewHolder target = this.target;
    // A second call finds target already null and throws, so callers must not unbind the same
    // binding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so this binding stops referring to the holder. The
    // local copy is used for the rest of the method.
    this.target = null;

    // This clears exactly the fields the constructor set. A field added to one side must be added
    // to the other, or the holder keeps a reference to that view after unbind.
    target.parent = null;
    target.userPhoto = null;
    target.postNameParent = null;
    target.userName = null;
    target.userPresence = null;
    target.timeStamp = null;
    target.captionParent = null;
    target.contentMessage = null;
    target.postCall = null;
    target.postSms = null;
    target.gridView = null;
    target.commentsSummary = null;
    target.commentsRecyclerView = null;
    target.commentsDivider = null;
    target.btnExpression = null;
    target.btnReaction = null;
    target.btnComment = null;
    target.btnMore = null;
    target.postSummaryCount = null;
    target.emoteSummary = null;
    target.emoteHeart = null;
    target.emoteSmile = null;
    target.emoteLaugh = null;
    target.emoteSad = null;
    target.emoteWow = null;
    target.linearExpressions = null;
    target.audioParent = null;
    target.audioProgress = null;
    target.audioDuration = null;
    target.audioPlay = null;
    target.stickerParent = null;
    target.tvSticker = null;
    target.mImgSticker = null;
    target.mSlideshowLayout = null;
    target.mSlideshowViewPager = null;
    target.mCirclePageIndicator = null;
    target.mSlideshowCount = null;
    target.moodsRichLink = null;
    target.llMoodsRichLink = null;
    target.gridCardView = null;
    target.infoWrap = null;
    target.imageSet = null;
    target.titleTextView = null;
    target.urlTextView = null;
    target.descriptionTextView = null;
    target.rl_contact = null;
    target.ll_CommentsParent = null;
    target.post_caption_parent = null;
    target.youtubeParent = null;
    target.youtubeInfo = null;
    target.youtubeThumbnail = null;
    target.youtubeTitle = null;
    target.youtubeUrl = null;
    target.youtubePlay = null;
    target.bottomLine = null;
  }
}
