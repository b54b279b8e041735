/*
 * Looks up each of the item holder's thirteen views by id in the inflated notification row and
 * assigns them to the holder's fields. unbind nulls the same fields again so the holder no longer
 * refers to the row's views. Each binder is tied to one holder and can be unbound only once. The
 * adapter's bind code reads these fields, so each field bound here has a matching null assignment
 * in unbind.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pkmmte.circularimageview.CircularImageView;

import ph.privivex.nce.R;

public class MoodsNotificationAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private MoodsNotificationAdapter.ItemViewHolder target;

  @UiThread
  public MoodsNotificationAdapter$ItemViewHolder_ViewBinding(MoodsNotificationAdapter.ItemViewHolder target, View source) {
    this.target = target;

    target.parent = Utils.findRequiredViewAsType(source, R.id.parent, "field 'parent'", LinearLayout.class);
    target.notifDetails = Utils.findRequiredViewAsType(source, R.id.notifDetails, "field 'notifDetails'", TextView.class);
    target.notifTime = Utils.findRequiredViewAsType(source, R.id.notifTime, "field 'notifTime'", TextView.class);
    target.tvMedia = Utils.findRequiredViewAsType(source, R.id.tvMedia, "field 'tvMedia'", TextView.class);
    target.tvQuote = Utils.findRequiredViewAsType(source, R.id.tvQuote, "field 'tvQuote'", TextView.class);
    target.tvQuote2 = Utils.findRequiredViewAsType(source, R.id.tvQuote2, "field 'tvQuote2'", TextView.class);
    target.notifPhoto = Utils.findRequiredViewAsType(source, R.id.notifPhoto, "field 'notifPhoto'", CircularImageView.class);
    target.notifUnread = Utils.findRequiredViewAsType(source, R.id.notifUnread, "field 'notifUnread'", ImageView.class);
    target.imgCamera = Utils.findRequiredViewAsType(source, R.id.imgCamera, "field 'imgCamera'", ImageView.class);
    target.imgVideo = Utils.findRequiredViewAsType(source, R.id.imgVideo, "field 'imgVideo'", ImageView.class);
    target.imgStickers = Utils.findRequiredViewAsType(source, R.id.imgStickers, "field 'imgStickers'", ImageView.class);
    target.imgAudio = Utils.findRequiredViewAsType(source, R.id.imgAudio, "field 'imgAudio'", ImageView.class);
    target.llMediaContent = Utils.findRequiredViewAsType(source, R.id.llMediaContent, "field 'llMediaContent'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local and the field is nulled before the views are cleared, so a
    // second call throws instead of clearing twice.
    MoodsNotificationAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the same thirteen fields the constructor set, in the same order. Any field added to
    // the constructor needs a matching line here.
    target.parent = null;
    target.notifDetails = null;
    target.notifTime = null;
    target.tvMedia = null;
    target.tvQuote = null;
    target.tvQuote2 = null;
    target.notifPhoto = null;
    target.notifUnread = null;
    target.imgCamera = null;
    target.imgVideo = null;
    target.imgStickers = null;
    target.imgAudio = null;
    target.llMediaContent = null;
  }
}
