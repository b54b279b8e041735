/*
 * Binds DesignView's annotated fields. The constructor looks up each required view in source,
 * stores it on the target, and attaches debounced click listeners to the two arrow layouts that
 * call showPreviousPage and showNextPage. unbind reverses this by nulling the fields and
 * listeners, and throws if called twice; readMore, save and cancel get their listeners from
 * DesignView itself.
 */
package ph.privivex.nce.more;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class DesignView_ViewBinding implements Unbinder {
  private DesignView target;

  /**
   * Kept here so unbind can remove the listener after the target's fields are nulled.
   */
  private View previousLLView;

  private View nextLLView;

  @UiThread
  public DesignView_ViewBinding(DesignView target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException when the ID is missing or the view has
    // another type, and the quoted field name appears in that message.
    target.previousLL = Utils.findRequiredViewAsType(source, R.id.previous_button_layout, "field 'previousLL'", LinearLayout.class);
    target.nextLL = Utils.findRequiredViewAsType(source, R.id.next_button_layout, "field 'nextLL'", LinearLayout.class);
    previousLLView = target.previousLL;
    // DebouncingOnClickListener ignores repeat clicks until it re-enables itself after handling
    // one.
    previousLLView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        DesignView_ViewBinding.this.target.showPreviousPage();
      }
    });
    nextLLView = target.nextLL;
    nextLLView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        DesignView_ViewBinding.this.target.showNextPage();
      }
    });
    target.readMore = Utils.findRequiredViewAsType(source, R.id.read_more, "field 'readMore'", LinearLayout.class);
    target.bgSplash = Utils.findRequiredViewAsType(source, R.id.bgSplash, "field 'bgSplash'", RelativeLayout.class);
    target.save = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'save'", Button.class);
    target.cancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'cancel'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DesignView target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.previousLL = null;
    target.nextLL = null;
    target.readMore = null;
    target.bgSplash = null;
    target.save = null;
    target.cancel = null;

    // Listeners are cleared after the fields, using the views this object kept.
    previousLLView.setOnClickListener(null);
    previousLLView = null;
    nextLLView.setOnClickListener(null);
    nextLLView = null;
  }
}
