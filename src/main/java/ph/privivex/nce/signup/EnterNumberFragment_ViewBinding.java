/*
 * Connects EnterNumberFragment's annotated fields to the views with matching ids in the inflated
 * layout, and routes clicks on the backspace image to deleteInput. The constructor must run on the
 * UI thread with the fragment's root view. unbind clears those fields and the click listener, and
 * calling unbind a second time throws IllegalStateException.
 */
package ph.privivex.nce.signup;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class EnterNumberFragment_ViewBinding implements Unbinder {
  private EnterNumberFragment target;

  private View imgBackSpaceView;

  @UiThread
  public EnterNumberFragment_ViewBinding(EnterNumberFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or the view has the wrong type, so the
    // layout must contain all four views.
    target.tvPhoneNumberHeader = Utils.findRequiredViewAsType(source, R.id.tv_phone_number_header, "field 'tvPhoneNumberHeader'", TextView.class);
    target.tvNumberPrefix = Utils.findRequiredViewAsType(source, R.id.tvNumberPrefix, "field 'tvNumberPrefix'", TextView.class);
    target.etPhoneNumber = Utils.findRequiredViewAsType(source, R.id.et_mobile_phone_number, "field 'etPhoneNumber'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.img_back_space, "field 'imgBackSpace' and method 'deleteInput'");
    target.imgBackSpace = Utils.castView(view, R.id.img_back_space, "field 'imgBackSpace'", AppCompatImageView.class);
    imgBackSpaceView = view;
    // The debouncing listener ignores clicks that follow too quickly, so a fast double tap can
    // delete only one character.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.deleteInput();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EnterNumberFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call fail the check above.
    this.target = null;

    target.tvPhoneNumberHeader = null;
    target.tvNumberPrefix = null;
    target.etPhoneNumber = null;
    target.imgBackSpace = null;

    imgBackSpaceView.setOnClickListener(null);
    imgBackSpaceView = null;
  }
}
