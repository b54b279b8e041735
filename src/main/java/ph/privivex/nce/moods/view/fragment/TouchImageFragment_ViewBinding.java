/*
 * Fills the fragment's view fields from a root view when constructed and empties them on unbind.
 * Every lookup is required, so a missing view fails at bind time. The play button gets a debounced
 * listener that calls playVideo. Its view is kept so that unbind can detach the listener. unbind
 * may run only once.
 */
package ph.privivex.nce.moods.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.moods.view.custom.UrlTouchImageView;

/**
 * Binds the image and video views of one media page; the play button starts the video.
 */
public class TouchImageFragment_ViewBinding implements Unbinder {
  private TouchImageFragment target;

  private View playView;

  @UiThread
  public TouchImageFragment_ViewBinding(final TouchImageFragment target, View source) {
    this.target = target;

    target.imageParent = Utils.findRequiredViewAsType(source, R.id.imageParent, "field 'imageParent'", FrameLayout.class);
    target.videoParent = Utils.findRequiredViewAsType(source, R.id.videoParent, "field 'videoParent'", FrameLayout.class);
    target.customTouchImageView = Utils.findRequiredViewAsType(source, 2131297038, "field 'customTouchImageView'", UrlTouchImageView.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'videoView'", VideoView.class);
    target.ivRemoveItem = Utils.findRequiredViewAsType(source, R.id.ivRemoveItem, "field 'ivRemoveItem'", ImageView.class);
    View view = Utils.findRequiredView(source, R.id.ivPlay, "field 'ivPlay' and method 'playVideo'");
    target.ivPlay = Utils.castView(view, R.id.ivPlay, "field 'ivPlay'", ImageView.class);
    // Kept apart from target.ivPlay, which unbind nulls before the listener is removed.
    playView = view;
    // The debouncing listener ignores rapid repeated taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.playVideo();
      }
    });
    target.pbVideo = Utils.findRequiredViewAsType(source, R.id.pb_video, "field 'pbVideo'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TouchImageFragment target = this.target;
    // target doubles as the bound flag: null means unbind already ran, and a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageParent = null;
    target.videoParent = null;
    target.customTouchImageView = null;
    target.videoView = null;
    target.ivRemoveItem = null;
    target.ivPlay = null;
    target.pbVideo = null;

    // Removing the listener stops the view from holding a reference to the fragment.
    playView.setOnClickListener(null);
    playView = null;
  }
}
