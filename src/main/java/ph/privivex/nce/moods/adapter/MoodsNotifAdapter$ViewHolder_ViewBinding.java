/*
 * Connects the three views of a MoodsNotifAdapter.ViewHolder to its fields. The constructor finds
 * each view by id in the row and stores it in the holder, and unbind clears the holder's fields
 * and its own reference.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pkmmte.circularimageview.CircularImageView;

import ph.privivex.nce.R;

public class MoodsNotifAdapter$ViewHolder_ViewBinding implements Unbinder {
  private MoodsNotifAdapter.ViewHolder target;

  @UiThread
  public MoodsNotifAdapter$ViewHolder_ViewBinding(MoodsNotifAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws at construction if the row lacks the id or the view has another type, so
    // a broken layout fails when the holder is made rather than at first use.
    target.notifDetails = Utils.findRequiredViewAsType(source, R.id.notif_details, "field 'notifDetails'", TextView.class);
    target.notifTime = Utils.findRequiredViewAsType(source, R.id.notif_time, "field 'notifTime'", TextView.class);
    target.notifPhotoe = Utils.findRequiredViewAsType(source, R.id.notif_photoe, "field 'notifPhotoe'", CircularImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsNotifAdapter.ViewHolder target = this.target;
    // A null target means unbind already ran, so a second call throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notifDetails = null;
    target.notifTime = null;
    target.notifPhotoe = null;
  }
}
