/*
 * Connects the row view of a pending post to a MoodsPostsAdapter.PendingViewHolder. The
 * constructor finds each required child view by ID and stores it in the holder, and unbind nulls
 * those fields again. Many IDs match the ones bound for ItemViewHolder, so layouts for both
 * holders share those views. This row adds a progress bar, retry and remove icons, and a button
 * strip. It has no comments list, emote icons, contact block or bottom line. The lifecycle is the
 * same: construct once, read the holder's fields while bound, unbind once.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.R;

import ph.privivex.nce.moods.view.custom.CirclePageIndicator;
import ph.privivex.nce.moods.view.custom.ExpandableTv;
import ph.privivex.nce.moods.view.custom.WrapContentViewPager;
import ph.privivex.nce.moods.view.custom.WrapRecyclerView;

public class MoodsPostsAdapter$PendingViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled. It is non-null from construction until unbind, and unbind uses a null
   * value here to reject a repeated call.
   */
  private MoodsPostsAdapter.PendingViewHolder target;

  /**
   * Runs on the UI thread and searches source's view tree. Any ID that is missing, or whose view
   * is not of the requested class, makes findRequiredViewAsType throw IllegalStateException naming
   * the quoted field.
   */
  @UiThread
  public MoodsPostsAdapter$PendingViewHolder_ViewBinding(MoodsPostsAdapter.PendingViewHolder target,
      View source) {
    // Stored first so unbind can later find the holder.
    this.target = target;

    // The pending state controls come first: the progress bar, then retry and remove icons that
    // the layout must provide as ImageViews.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.imageViewRetry = Utils.findRequiredViewAsType(source, R.id.imageViewRetry, "field 'imageViewRetry'", ImageView.class);
    target.imageViewRemove = Utils.findRequiredViewAsType(source, R.id.imageViewRemove, "field 'imageViewRemove'", ImageView.class);
    // postParent is a RelativeLayout found by post_rl_parent, and linearButtons is also a
    // RelativeLayout despite its name. Both views must be present.
    target.postParent = Utils.findRequiredViewAsType(source, R.id.post_rl_parent, "field 'postParent'", RelativeLayout.class);
    target.linearButtons = Utils.findRequiredViewAsType(source, R.id.item_moods_relative_buttons, "field 'linearButtons'", RelativeLayout.class);
    // Here userPhoto is requested only as an ImageView, while the item binding asks for a
    // CircularImageView at the same ID. Any ImageView subclass in the pending layout passes this
    // check.
    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.post_userPhoto, "field 'userPhoto'", ImageView.class);
    target.postNameParent = Utils.findRequiredViewAsType(source, R.id.post_ll_name_parent, "field 'postNameParent'", RelativeLayout.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.post_user_name, "field 'userName'", TextView.class);
    target.userPresence = Utils.findRequiredViewAsType(source, R.id.post_user_presence, "field 'userPresence'", ImageView.class);
    target.timeStamp = Utils.findRequiredViewAsType(source, R.id.post_time_stamp, "field 'timeStamp'", TextView.class);
    // The caption container is looked up by a numeric ID literal, the same one used in the item
    // binding, and must be a LinearLayout.
    target.captionParent = Utils.findRequiredViewAsType(source, 2131297768, "field 'captionParent'", LinearLayout.class);
    target.contentMessage = Utils.findRequiredViewAsType(source, R.id.post_content_message, "field 'contentMessage'", ExpandableTv.class);
    target.postCall = Utils.findRequiredViewAsType(source, R.id.post_call, "field 'postCall'", ImageView.class);
    target.postSms = Utils.findRequiredViewAsType(source, R.id.post_sms, "field 'postSms'", ImageView.class);
    // gridCardView is bound before gridView here. The order only affects which missing view is
    // reported first.
    target.gridCardView = Utils.findRequiredViewAsType(source, R.id.moodGridViewContainer, "field 'gridCardView'", CardView.class);
    target.gridView = Utils.findRequiredViewAsType(source, R.id.moodGridView, "field 'gridView'", WrapRecyclerView.class);
    target.commentsSummary = Utils.findRequiredViewAsType(source, R.id.txt_moodsComments, "field 'commentsSummary'", TextView.class);
    // btnMore is the only action button this holder binds. Expression, reaction and comment
    // buttons are not looked up.
    target.btnMore = Utils.findRequiredViewAsType(source, R.id.btnMore, "field 'btnMore'", ImageButton.class);
    target.postSummaryCount = Utils.findRequiredViewAsType(source, R.id.post_summary_count, "field 'postSummaryCount'", PercentRelativeLayout.class);
    // The audio, sticker and slideshow groups use the same IDs and types as in the item binding,
    // so a change to one of those views affects both holders.
    target.audioParent = Utils.findRequiredViewAsType(source, R.id.mood_audio_parent, "field 'audioParent'", LinearLayout.class);
    target.audioProgress = Utils.findRequiredViewAsType(source, R.id.mood_audio_progress, "field 'audioProgress'", SeekBar.class);
    target.audioDuration = Utils.findRequiredViewAsType(source, R.id.mood_audio_duration, "field 'audioDuration'", TextView.class);
    target.audioPlay = Utils.findRequiredViewAsType(source, R.id.mood_audio_play, "field 'audioPlay'", ImageView.class);
    target.stickerParent = Utils.findRequiredViewAsType(source, R.id.sticker_parent, "field 'stickerParent'", ConstraintLayout.class);
    target.tvSticker = Utils.findRequiredViewAsType(source, R.id.tv_sticker, "field 'tvSticker'", TextView.class);
    target.mImgSticker = Utils.findRequiredViewAsType(source, R.id.img_sticker, "field 'mImgSticker'", AppCompatImageView.class);
    target.mSlideshowLayout = Utils.findRequiredViewAsType(source, R.id.slideshow_layout, "field 'mSlideshowLayout'", CardView.class);
    target.mSlideshowViewPager = Utils.findRequiredViewAsType(source, R.id.slideshow_viewpager, "field 'mSlideshowViewPager'", WrapContentViewPager.class);
    target.mCirclePageIndicator = Utils.findRequiredViewAsType(source, R.id.slideshow_circleindicator, "field 'mCirclePageIndicator'", CirclePageIndicator.class);
    target.mSlideshowCount = Utils.findRequiredViewAsType(source, R.id.slideshow_count, "field 'mSlideshowCount'", TextView.class);
    // The link preview card and its title, url and description views are required here as well.
    target.moodsRichLink = Utils.findRequiredViewAsType(source, R.id.post_rich_link_parent, "field 'moodsRichLink'", CardView.class);
    target.llMoodsRichLink = Utils.findRequiredViewAsType(source, R.id.post_rich_link, "field 'llMoodsRichLink'", LinearLayout.class);
    target.infoWrap = Utils.findRequiredViewAsType(source, R.id.info_wrap, "field 'infoWrap'", LinearLayout.class);
    target.imageSet = Utils.findRequiredViewAsType(source, R.id.image_set, "field 'imageSet'", ImageView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTextView'", TextView.class);
    // The url view's ID comes from com.google.android.gms.R, not the R used for the other lookups,
    // and must be a TextView in the pending layout.
    target.urlTextView = Utils.findRequiredViewAsType(source, com.google.android.gms.R.id.url, "field 'urlTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionTextView'", TextView.class);
    // The video preview views are bound with the same IDs and types as in the item binding.
    target.youtubeParent = Utils.findRequiredViewAsType(source, R.id.youtube_parent, "field 'youtubeParent'", FrameLayout.class);
    target.youtubeInfo = Utils.findRequiredViewAsType(source, R.id.youtube_info, "field 'youtubeInfo'", LinearLayout.class);
    target.youtubeThumbnail = Utils.findRequiredViewAsType(source, R.id.youtube_thumbnail, "field 'youtubeThumbnail'", ImageView.class);
    target.youtubeTitle = Utils.findRequiredViewAsType(source, R.id.youtube_title, "field 'youtubeTitle'", TextView.class);
    target.youtubeUrl = Utils.findRequiredViewAsType(source, R.id.youtube_url, "field 'youtubeUrl'", TextView.class);
    target.youtubePlay = Utils.findRequiredViewAsType(source, R.id.youtube_play, "field 'youtubePlay'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsPostsAdapter.PendingViewHolder target = this.target;
    // A repeated unbind finds target null and throws IllegalStateException instead of clearing
    // anything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields are nulled, so this binding stops referring to the
    // holder even while the method finishes.
    this.target = null;

    // Nulls every field the constructor assigned, in the same order. A field bound above but
    // missing here would keep its view after unbind.
    target.progressBar = null;
    target.imageViewRetry = null;
    target.imageViewRemove = null;
    target.postParent = null;
    target.linearButtons = null;
    target.userPhoto = null;
    target.postNameParent = null;
    target.userName = null;
    target.userPresence = null;
    target.timeStamp = null;
    target.captionParent = null;
    target.contentMessage = null;
    target.postCall = null;
    target.postSms = null;
    target.gridCardView = null;
    target.gridView = null;
    target.commentsSummary = null;
    target.btnMore = null;
    target.postSummaryCount = null;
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
    target.infoWrap = null;
    target.imageSet = null;
    target.titleTextView = null;
    target.urlTextView = null;
    target.descriptionTextView = null;
    target.youtubeParent = null;
    target.youtubeInfo = null;
    target.youtubeThumbnail = null;
    target.youtubeTitle = null;
    target.youtubeUrl = null;
    target.youtubePlay = null;
  }
}
