/*
 * Fills the eight view fields of a MoreAdapter.ItemViewHolder from one inflated row and clears
 * them again on unbind. The constructor stores the holder in target, which is the only state this
 * class keeps. Unbind reads that reference and nulls it first, then empties every field, so the
 * binding can be released only once.
 */
package ph.privivex.nce.more.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoreAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private MoreAdapter.ItemViewHolder target;

  @UiThread
  public MoreAdapter$ItemViewHolder_ViewBinding(MoreAdapter.ItemViewHolder target, View source) {
    this.target = target;

    // Every lookup here is a required one, so the row layout must contain each of these ids with a
    // view of the stated type. Otherwise construction fails, with the field description given as
    // the message.
    target.functionNotif = Utils.findRequiredViewAsType(source, R.id.novoopeeNotif, "field 'functionNotif'", ImageView.class);
    target.functionImage = Utils.findRequiredViewAsType(source, R.id.novoopeeImage, "field 'functionImage'", ImageView.class);
    target.ivStatus = Utils.findRequiredViewAsType(source, R.id.ivStatus, "field 'ivStatus'", ImageView.class);
    target.functionName = Utils.findRequiredViewAsType(source, R.id.novoopeeName, "field 'functionName'", TextView.class);
    target.functionDefinition = Utils.findRequiredViewAsType(source, R.id.novoopeeDef, "field 'functionDefinition'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
    target.llConnectionParent = Utils.findRequiredViewAsType(source, R.id.llConnectionParent, "field 'llConnectionParent'", LinearLayout.class);
    target.tbPresence = Utils.findRequiredViewAsType(source, R.id.novoopeeSwitch, "field 'tbPresence'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoreAdapter.ItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Because the reference is cleared before the fields, a repeated call hits the check above
    // instead of touching the holder again.
    this.target = null;

    target.functionNotif = null;
    target.functionImage = null;
    target.ivStatus = null;
    target.functionName = null;
    target.functionDefinition = null;
    target.tvStatus = null;
    target.llConnectionParent = null;
    target.tbPresence = null;
  }
}
