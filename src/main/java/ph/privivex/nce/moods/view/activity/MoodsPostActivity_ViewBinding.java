/*
 * Connects a MoodsPostActivity to the views of its inflated layout, and later disconnects them.
 * The constructor finds each required view in the source hierarchy by id, casts it to the field's
 * declared type and stores it on the activity. Eight of those views also get click listeners that
 * forward to the activity's handler methods, and each of those eight is kept in a field here so
 * its listener can be removed. unbind() undoes all of this exactly once: it nulls every view field
 * on the activity and detaches the eight listeners.
 */
package ph.privivex.nce.moods.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.R;

import it.sephiroth.android.library.widget.HListView;

import ph.privivex.nce.moods.view.custom.WrapRecyclerView;

public class MoodsPostActivity_ViewBinding implements Unbinder {
  /**
   * The activity that receives the views; it is set to null by the first unbind(), which is how a
   * second call is detected.
   */
  private MoodsPostActivity target;

  /**
   * Views that carry a click listener set below, kept so unbind() can detach them, because each
   * anonymous listener holds a reference to the activity.
   */
  private View stickerBarIconView;
  private View voiceIconView;
  private View cameraIconView;
  private View galleryIconView;
  private View emojiBarIconView;
  private View removeStickerView;
  private View removeAudioView;
  private View btnOverflowView;

  /**
   * Must run on the main thread, after a layout containing every id below has been inflated into
   * source. A missing id or a view of the wrong class stops binding with an exception whose
   * message quotes the description string, so the activity never gets a partly bound set of views.
   */
  @UiThread
  public MoodsPostActivity_ViewBinding(MoodsPostActivity target, View source) {
    this.target = target;

    target.parent = Utils.findRequiredViewAsType(source, R.id.parent, "field 'parent'", LinearLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    View view;
    // Clickable views are first found untyped so the same View object can be cast into the field
    // and also kept for its listener; the description names both the field and the handler so an
    // error points at either.
    view = Utils.findRequiredView(source, R.id.sticker_bar, "field 'stickerBarIcon' and method 'onClickSticker'");
    target.stickerBarIcon = Utils.castView(view, R.id.sticker_bar, "field 'stickerBarIcon'", ImageView.class);
    stickerBarIconView = view;
    // DebouncingOnClickListener drops a repeat click that arrives before the previous one has been
    // handled, so a quick double tap calls onClickSticker only once; the same applies to every
    // handler below.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSticker();
      }
    });
    view = Utils.findRequiredView(source, R.id.voice, "field 'voiceIcon' and method 'onClickVoice'");
    target.voiceIcon = Utils.castView(view, R.id.voice, "field 'voiceIcon'", ImageView.class);
    voiceIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickVoice();
      }
    });
    view = Utils.findRequiredView(source, R.id.camera, "field 'cameraIcon' and method 'onClickCamera'");
    target.cameraIcon = Utils.castView(view, R.id.camera, "field 'cameraIcon'", ImageView.class);
    cameraIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickCamera();
      }
    });
    view = Utils.findRequiredView(source, R.id.gallery, "field 'galleryIcon' and method 'onClickGallery'");
    target.galleryIcon = Utils.castView(view, R.id.gallery, "field 'galleryIcon'", ImageView.class);
    galleryIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGallery();
      }
    });
    view = Utils.findRequiredView(source, R.id.emoji_bar, "field 'emojiBarIcon' and method 'onClickEmojiIcon'");
    target.emojiBarIcon = Utils.castView(view, R.id.emoji_bar, "field 'emojiBarIcon'", ImageView.class);
    emojiBarIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEmojiIcon();
      }
    });
    // Views without a handler need only a lookup and cast; the class passed decides the cast, so
    // if the layout uses a different widget type for one of these ids, binding fails here rather
    // than later inside the activity.
    target.emoticonList = Utils.findRequiredViewAsType(source, R.id.itemGrid, "field 'emoticonList'", HListView.class);
    target.badge = Utils.findRequiredViewAsType(source, R.id.badge, "field 'badge'", ImageView.class);
    target.etMoodPost = Utils.findRequiredViewAsType(source, R.id.et_mood_post, "field 'etMoodPost'", EditText.class);
    target.postMessage = Utils.findRequiredViewAsType(source, R.id.postMessage, "field 'postMessage'", TextView.class);
    target.mediaRecyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mediaRecyclerview'", WrapRecyclerView.class);
    target.coolbar = Utils.findRequiredViewAsType(source, R.id.coolbar, "field 'coolbar'", RelativeLayout.class);
    target.userPhoto = Utils.findRequiredViewAsType(source, R.id.userPhoto, "field 'userPhoto'", ImageView.class);
    target.userName = Utils.findRequiredViewAsType(source, R.id.userName, "field 'userName'", TextView.class);
    target.userPresence = Utils.findRequiredViewAsType(source, R.id.userPresence, "field 'userPresence'", ImageView.class);
    target.stickerParent = Utils.findRequiredViewAsType(source, R.id.ll_sticker_parent, "field 'stickerParent'", ConstraintLayout.class);
    target.tvSticker = Utils.findRequiredViewAsType(source, R.id.tv_Sticker, "field 'tvSticker'", TextView.class);
    target.mImgSticker = Utils.findRequiredViewAsType(source, R.id.img_Sticker, "field 'mImgSticker'", AppCompatImageView.class);
    target.stickerRecyclerView = Utils.findRequiredViewAsType(source, R.id.sticker_recyclerview, "field 'stickerRecyclerView'", RecyclerView.class);
    target.audioParent = Utils.findRequiredViewAsType(source, R.id.sticker_audio_parent, "field 'audioParent'", LinearLayout.class);
    target.audioPlay = Utils.findRequiredViewAsType(source, R.id.audio_play_pause, "field 'audioPlay'", ImageButton.class);
    target.audioProgress = Utils.findRequiredViewAsType(source, R.id.audio_progress, "field 'audioProgress'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.remove_sticker, "field 'removeSticker' and method 'onClickRemoveSticker'");
    target.removeSticker = Utils.castView(view, R.id.remove_sticker, "field 'removeSticker'", ImageView.class);
    removeStickerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRemoveSticker();
      }
    });
    view = Utils.findRequiredView(source, R.id.remove_audio, "field 'removeAudio' and method 'onClickRemoveAudio'");
    target.removeAudio = Utils.castView(view, R.id.remove_audio, "field 'removeAudio'", ImageView.class);
    removeAudioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRemoveAudio();
      }
    });
    target.audioDuration = Utils.findRequiredViewAsType(source, R.id.audioDuration, "field 'audioDuration'", TextView.class);
    target.postCall = Utils.findRequiredViewAsType(source, R.id.postCall, "field 'postCall'", ImageView.class);
    target.postSms = Utils.findRequiredViewAsType(source, R.id.postSms, "field 'postSms'", ImageView.class);
    target.postSummaryCount = Utils.findRequiredViewAsType(source, R.id.postSummaryCount, "field 'postSummaryCount'", PercentRelativeLayout.class);
    // line is stored as a plain View, so the view with this id can be of any widget type and no
    // cast is done.
    target.line = Utils.findRequiredView(source, R.id.line1, "field 'line'");
    target.actionButtonsLayout = Utils.findRequiredViewAsType(source, R.id.action_button_layout, "field 'actionButtonsLayout'", RelativeLayout.class);
    target.moodsRichLinkParent = Utils.findRequiredViewAsType(source, R.id.moods_rich_link_parent, "field 'moodsRichLinkParent'", CardView.class);
    target.gridCardView = Utils.findRequiredViewAsType(source, R.id.gridcard_view, "field 'gridCardView'", CardView.class);
    target.moodsRichLink = Utils.findRequiredViewAsType(source, R.id.moods_rich_link, "field 'moodsRichLink'", LinearLayout.class);
    target.moodsRichLinkProgress = Utils.findRequiredViewAsType(source, R.id.moodsRichLinkProgress, "field 'moodsRichLinkProgress'", ProgressBar.class);
    target.infoWrap = Utils.findRequiredViewAsType(source, R.id.rich_info_wrap, "field 'infoWrap'", LinearLayout.class);
    target.imageSet = Utils.findRequiredViewAsType(source, R.id.rich_info_img, "field 'imageSet'", ImageView.class);
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleTextView'", TextView.class);
    // This id is taken from a different R class than the other lookups; the view it finds must
    // still be a TextView or binding fails.
    target.urlTextView = Utils.findRequiredViewAsType(source, com.google.android.gms.R.id.url, "field 'urlTextView'", TextView.class);
    target.descriptionTextView = Utils.findRequiredViewAsType(source, R.id.description, "field 'descriptionTextView'", TextView.class);
    // Same pattern as the other clickable views, except that ClickOverflow is passed the clicked
    // view itself rather than being called without arguments.
    view = Utils.findRequiredView(source, R.id.btn_overflow, "field 'btn_overflow' and method 'ClickOverflow'");
    target.btn_overflow = Utils.castView(view, R.id.btn_overflow, "field 'btn_overflow'", ImageView.class);
    btnOverflowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.ClickOverflow(v);
      }
    });
    target.rl_contact = Utils.findRequiredViewAsType(source, R.id.rl_contact, "field 'rl_contact'", RelativeLayout.class);
    target.youtubeParent = Utils.findRequiredViewAsType(source, R.id.video_parent, "field 'youtubeParent'", FrameLayout.class);
    target.youtubeInfo = Utils.findRequiredViewAsType(source, R.id.video_info, "field 'youtubeInfo'", LinearLayout.class);
    target.youtubeThumbnail = Utils.findRequiredViewAsType(source, R.id.video_thumbnail, "field 'youtubeThumbnail'", ImageView.class);
    target.youtubeTitle = Utils.findRequiredViewAsType(source, R.id.video_title, "field 'youtubeTitle'", TextView.class);
    target.youtubeUrl = Utils.findRequiredViewAsType(source, R.id.video_url, "field 'youtubeUrl'", TextView.class);
    target.youtubePlay = Utils.findRequiredViewAsType(source, R.id.video_play, "field 'youtubePlay'", ImageView.class);
  }

  /**
   * Subclasses that override this must call super so these bindings are cleared as well. A second
   * call throws IllegalStateException, because the first call left target null.
   */
  @Override
  @CallSuper
  public void unbind() {
    MoodsPostActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before anything else, and the rest of the method works through the local
    // copy, so from here on the binder counts as unbound.
    this.target = null;

    // Nulling each view field drops the activity's references into the view hierarchy; after
    // unbind the activity must not use any of these fields.
    target.parent = null;
    target.toolbar = null;
    target.stickerBarIcon = null;
    target.voiceIcon = null;
    target.cameraIcon = null;
    target.galleryIcon = null;
    target.emojiBarIcon = null;
    target.emoticonList = null;
    target.badge = null;
    target.etMoodPost = null;
    target.postMessage = null;
    target.mediaRecyclerview = null;
    target.coolbar = null;
    target.userPhoto = null;
    target.userName = null;
    target.userPresence = null;
    target.stickerParent = null;
    target.tvSticker = null;
    target.mImgSticker = null;
    target.stickerRecyclerView = null;
    target.audioParent = null;
    target.audioPlay = null;
    target.audioProgress = null;
    target.removeSticker = null;
    target.removeAudio = null;
    target.audioDuration = null;
    target.postCall = null;
    target.postSms = null;
    target.postSummaryCount = null;
    target.line = null;
    target.actionButtonsLayout = null;
    target.moodsRichLinkParent = null;
    target.gridCardView = null;
    target.moodsRichLink = null;
    target.moodsRichLinkProgress = null;
    target.infoWrap = null;
    target.imageSet = null;
    target.titleTextView = null;
    target.urlTextView = null;
    target.descriptionTextView = null;
    target.btn_overflow = null;
    target.rl_contact = null;
    target.youtubeParent = null;
    target.youtubeInfo = null;
    target.youtubeThumbnail = null;
    target.youtubeTitle = null;
    target.youtubeUrl = null;
    target.youtubePlay = null;

    // Removing each listener breaks the view-to-activity link held by the anonymous listener, and
    // then the stored view is dropped. All eight fields are non-null here because the constructor
    // sets every one of them before unbind can run.
    stickerBarIconView.setOnClickListener(null);
    stickerBarIconView = null;
    voiceIconView.setOnClickListener(null);
    voiceIconView = null;
    cameraIconView.setOnClickListener(null);
    cameraIconView = null;
    galleryIconView.setOnClickListener(null);
    galleryIconView = null;
    emojiBarIconView.setOnClickListener(null);
    emojiBarIconView = null;
    removeStickerView.setOnClickListener(null);
    removeStickerView = null;
    removeAudioView.setOnClickListener(null);
    removeAudioView = null;
    btnOverflowView.setOnClickListener(null);
    btnOverflowView = null;
  }
}
