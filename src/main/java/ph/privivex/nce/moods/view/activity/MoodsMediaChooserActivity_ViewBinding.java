/*
 * Butter Knife binding for the media chooser. The constructor finds the toolbar, the grid and the
 * empty-state layout in the source view by id and assigns them to the activity's fields, and it
 * fails when a view is missing or of another type. unbind nulls those fields and the target, and
 * it throws if called a second time.
 */
package ph.privivex.nce.moods.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;

public class MoodsMediaChooserActivity_ViewBinding implements Unbinder {
  private MoodsMediaChooserActivity target;

  @UiThread
  public MoodsMediaChooserActivity_ViewBinding(MoodsMediaChooserActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mGridView = Utils.findRequiredViewAsType(source, R.id.media_gridview, "field 'mGridView'", GridView.class);
    target.linearNoItems = Utils.findRequiredViewAsType(source, R.id.linear_no_items, "field 'linearNoItems'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MoodsMediaChooserActivity target = this.target;
    // A null target means unbind already ran for this binding.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.toolbar = null;
    target.mGridView = null;
    target.linearNoItems = null;
  }
}
