/*
 * Shows one mood media item in a zoomable image view, and for video or audio swaps in a VideoView
 * when play is tapped or autoplay is set. newInstance stores the model and the autoplay flag as
 * arguments. onCreate reads them back and registers on the default EventBus, and onCreateView
 * works out the display path, the gif flag and the play icon, then sets up the player listeners.
 * Playback state is shared through mediaController, which is created on the first play and only
 * then sets the video URI, and through videoReady. The host activity must be a
 * MoodsImageViewerActivity, because its toolbar is reached by casting getActivity().
 */
package ph.privivex.nce.moods.view.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.moods.model.MoodsMediaModel;
import ph.privivex.nce.moods.util.MoodsFileUtils;
import ph.privivex.nce.moods.view.activity.MoodsImageViewerActivity;
import ph.privivex.nce.moods.view.custom.UrlTouchImageView;
import ph.privivex.nce.sip.SettingsProvider;

public class TouchImageFragment extends Fragment {
  private String tag = TouchImageFragment.class.getSimpleName();
  @BindView(R.id.imageParent) FrameLayout imageParent;
  @BindView(R.id.videoParent) FrameLayout videoParent;
  @BindView(2131297038) UrlTouchImageView customTouchImageView;
  @BindView(R.id.videoView) VideoView videoView;
  @BindView(R.id.ivRemoveItem)ImageView ivRemoveItem;
  @BindView(R.id.ivPlay) ImageView ivPlay;
  @BindView(R.id.pb_video) ProgressBar pbVideo;
  MediaController mediaController;
  boolean videoReady;
  private MoodsMediaModel mediaModel;
  private EventBus eventBus;
  private boolean autoPlay;
  /**
   * The only place the arguments read in onCreate are written; the model must be a Parcelable
   * under the key "moodsMediaModels".
   */
  public static TouchImageFragment newInstance(MoodsMediaModel moodsMediaModel, boolean isAutoPlay) {
    TouchImageFragment fragment = new TouchImageFragment();
    Bundle args = new Bundle();
    args.putParcelable("moodsMediaModels", moodsMediaModel);
    args.putBoolean("isAutoPlay", isAutoPlay);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Without arguments mediaModel stays null, and onCreateView and playVideo read it without a
   * check, so instances should come from newInstance.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mediaModel = getArguments().getParcelable("moodsMediaModels");
      autoPlay = getArguments().getBoolean("isAutoPlay");
    }
    // Registration happens here and again in onResume. The isRegistered guard avoids the exception
    // EventBus throws when the same subscriber registers twice.
    eventBus = EventBus.getDefault();
    if (!eventBus.isRegistered(this)) {
      eventBus.register(this);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.layout_image_fragment, container, false);
    ButterKnife.bind(this, view);
    String fileId;
    new StringBuilder("onCreateView :: ").append(mediaModel.toString());
    // A non-empty tfid takes priority over fid for the image shown.
    if(!TextUtils.isEmpty(mediaModel.getTfid())){
      fileId = mediaModel.getTfid();
    }else{
      fileId = mediaModel.getFid();
    }
    // Bare ids get the DFS base prepended, so an id of abc becomes DFS_URL plus "/abc". Content
    // URIs, paths already under DFS_URL, paths in the photos directory and absolute paths are left
    // as they are.
    if(!fileId.contains("content://") && !fileId.startsWith(SettingsProvider.DFS_URL) && !fileId.contains(Constants.photosDir) && !fileId.startsWith("/")){
      fileId = SettingsProvider.DFS_URL + "/" + fileId;
    }

    // The play icon shows when the path contains video, or when the content type contains video or
    // audio.
    if(fileId.contains("video") || (!TextUtils.isEmpty(mediaModel.getCt())&&(mediaModel.getCt().contains("video") || mediaModel.getCt().contains("audio")))){
      ivPlay.setVisibility(View.VISIBLE);
    }else{
      ivPlay.setVisibility(View.GONE);
    }
    // The gif flag is set when either the model's content type or the resolver's MIME type for the
    // path mentions gif or webp. When the resolver gives no type, only the model's content type
    // decides.
    if((!TextUtils.isEmpty(mediaModel.getCt()) && (mediaModel.getCt().contains("gif") || mediaModel.getCt().contains("webp"))) || (!TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(fileId))) && (HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(fileId)).contains("gif") || HalfPriceAndroidClientActivity.getInstance().getContentResolver().getType(Uri.parse(fileId)).contains("webp")))){
      customTouchImageView.setGif(true);
    }else{
      customTouchImageView.setGif(false);
    }
    customTouchImageView.setUrl(fileId);
    // The spinner shown in playVideo stays up until preparation finishes, and then controls appear
    // and playback starts.
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer mp) {
        pbVideo.setVisibility(View.GONE);
        videoReady = true;
        mediaController.show();
        videoView.start();
      }
    });

    // Releases audio focus and returns to the image with the toolbar visible. Returning false
    // leaves the rest of the error handling to VideoView's default behaviour.
    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        MoodsFileUtils.abandonAudioFocus();
        videoReady = false;
        videoParent.setVisibility(View.GONE);
        imageParent.setVisibility(View.VISIBLE);
        ivPlay.setVisibility(View.VISIBLE);

        if(mediaController != null) {
          mediaController.hide();
        }
        if(getActivity()!=null && ((MoodsImageViewerActivity)getActivity()).mToolbar!=null) {
          ((MoodsImageViewerActivity) getActivity()).mToolbar.setVisibility(View.VISIBLE);
        }
        return false;
      }
    });

    // videoReady stays true after playback ends, so a later onResume still resets the player.
    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      public void onCompletion(MediaPlayer mp) {
        mediaController.hide();
        videoReady = true;
      }
    });

    if(autoPlay) {
      playVideo();
    }
    ivRemoveItem.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

      }
    });
    return view;
  }

  /**
   * A "video" message stops playback and restores the image view. Any other message hides the play
   * icon. Both changes run on the activity's UI thread, because events may be delivered on another
   * thread.
   */
  @Subscribe public void onEvent(String message) {
    if(message.equals("video")){
      HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
        @Override public void run() {
          resetPlayback();
        }
      });

    }else {
      HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
        @Override public void run() {
          if (ivPlay.getVisibility() == View.VISIBLE) {
            ivPlay.setVisibility(View.GONE);
          }
        }
      });
    }
  }

  /**
   * Called when a pager page gains or loses focus. Leaving the page pauses the video and hides its
   * controls, and the null checks cover calls made before the views are bound.
   */
  @Override public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if(!isVisibleToUser  && videoView!=null){
      videoView.pause();
    }
    if(!isVisibleToUser && mediaController!=null){
      mediaController.hide();
    }
  }

  /**
   * Dropping the controller makes the next playVideo build a new one and set the URI again.
   * resetPlayback then shows the image instead of a stale player.
   */
  @Override public void onResume() {
    super.onResume();
    if (!eventBus.isRegistered(this)) {
      eventBus.register(this);
    }
    if(mediaController!=null && videoReady) {
      new StringBuilder("vidControl :: ").append(mediaController).append("  isVideoReady :: ").append(videoReady);
      mediaController = null;
      resetPlayback();
    }
  }

  @Override public void onDestroy() {
    if (eventBus != null && eventBus.isRegistered(this)) {
      eventBus.unregister(this);
    }
    super.onDestroy();
  }

  /**
   * Proceeds only when requestAudioFocus returns 1. Any other result leaves both the image and the
   * video hidden state unchanged.
   */
  @OnClick(R.id.ivPlay) public void playVideo() {
    int numOfContacts = MoodsFileUtils.requestAudioFocus();
    if (numOfContacts == 1) {
      if(getActivity()!=null && ((MoodsImageViewerActivity)getActivity()).mToolbar!=null) {
        ((MoodsImageViewerActivity) getActivity()).mToolbar.setVisibility(View.GONE);
      }
      videoParent.setVisibility(View.VISIBLE);
      imageParent.setVisibility(View.GONE);
      String fileId = null;
      // Source choice: a content URI fid is used as is, audio uses DFS_URL plus "/" plus tfid, and
      // anything else uses fid with "_1" added, so abc becomes DFS_URL plus "/abc_1".
      if(!TextUtils.isEmpty(mediaModel.getFid()) && mediaModel.getFid().contains("content://")){
        fileId = mediaModel.getFid();
      }else{
        if(!TextUtils.isEmpty(mediaModel.getCt()) && mediaModel.getCt().contains("audio")) {
          fileId = SettingsProvider.DFS_URL + "/" + mediaModel.getTfid();
        } else {
          fileId = SettingsProvider.DFS_URL + "/" + mediaModel.getFid()+"_1";
        }
      }
      Uri video = Uri.parse(fileId);
      // The URI is set only when the controller is created. Later taps call start on the media
      // already loaded, and onPrepared does the first start.
      if (mediaController == null) {
        pbVideo.setVisibility(View.VISIBLE);
        mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(videoView);

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(video);
      }

      videoView.start();

    }
  }

  /**
   * Gives up audio focus and clears videoReady. Playback is stopped only if the video is still
   * playing. The null checks let this run from onResume or an event when views are not yet bound.
   * The UI always returns to the image with the play icon and toolbar visible.
   */
  public final void resetPlayback() {
    MoodsFileUtils.abandonAudioFocus();
    videoReady = false;
    if (videoView != null && videoView.isPlaying()) {
      if(mediaController != null) {
        try{
          mediaController.hide();
        }catch (Exception e){
          e.printStackTrace();
        }
      }
      videoView.stopPlayback();
    }
    if(imageParent != null) {
      imageParent.setVisibility(View.VISIBLE);
    }
    if(videoParent != null) {
      videoParent.setVisibility(View.GONE);
    }
    if(ivPlay != null) {
      ivPlay.setVisibility(View.VISIBLE);
    }
    if(getActivity() !=null && ((MoodsImageViewerActivity)getActivity()).mToolbar!=null) {
      ((MoodsImageViewerActivity) getActivity()).mToolbar.setVisibility(View.VISIBLE);
    }
  }
}
