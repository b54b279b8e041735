/*
 * ButterKnife binding: the constructor finds the list and button in the inflated view and assigns
 * them to the dialog's fields, and unbind() clears those fields again.
 */
package ph.privivex.nce.signup.permission_dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class CustomPermissionDialog_ViewBinding implements Unbinder {
  private CustomPermissionDialog target;

  @UiThread
  public CustomPermissionDialog_ViewBinding(CustomPermissionDialog target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type, naming the
    // quoted field in the message.
    target.expListView = Utils.findRequiredViewAsType(source, R.id.expListView, "field 'expListView'", ExpandableListView.class);
    target.continueBtn = Utils.findRequiredViewAsType(source, R.id.continueBtn, "field 'continueBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomPermissionDialog target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.expListView = null;
    target.continueBtn = null;
  }
}
