/*
 * Wires a StickerDialog to the views under a given root view, and later releases them. The
 * constructor finds each required view by id and stores it in the matching dialog field. It also
 * puts a debounced click listener on the toolbar that calls onClickHome. unbind undoes this by
 * nulling those fields and removing the listener, and may run only once per instance.
 */
package ph.privivex.nce.messages.stickers.stickers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.R;

import ph.privivex.nce.customviews.BadgeTabLayout;
import ph.privivex.nce.customviews.NonSwipeableViewPager;

public class StickerDialog_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; a null value means the bindings have already been cleared.
   */
  private StickerDialog target;

  /**
   * Toolbar reference kept so unbind can detach its click listener after the dialog's own field
   * has been cleared.
   */
  private View viewToolbar;

  @UiThread
  public StickerDialog_ViewBinding(StickerDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not found, and the description string names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.toolbar, "field 'toolbar' and method 'onClickHome'");
    target.toolbar = Utils.castView(view, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    viewToolbar = view;
    // DebouncingOnClickListener drops clicks that come too soon after a previous one, so rapid
    // taps call onClickHome once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickHome();
      }
    });
    target.viewPager = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.viewPager, "field 'viewPager'", NonSwipeableViewPager.class);
    target.title = Utils.findRequiredViewAsType(source, com.facebook.R.id.title, "field 'title'", Group.class);
    target.lblTitle = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.lblTitle, "field 'lblTitle'", AppCompatTextView.class);
    target.lblSubTitle = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.lblSubTitle, "field 'lblSubTitle'", AppCompatTextView.class);
    target.titleView = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.title_view, "field 'titleView'", ConstraintLayout.class);
    target.tab_sticker = Utils.findRequiredViewAsType(source, ph.privivex.nce.R.id.tab_sticker, "field 'tab_sticker'", BadgeTabLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    StickerDialog target = this.target;
    // A second call fails here instead of writing to a null target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.viewPager = null;
    target.title = null;
    target.lblTitle = null;
    target.lblSubTitle = null;
    target.titleView = null;
    target.tab_sticker = null;

    // The listener is removed through the stored reference because the dialog's toolbar field was
    // just set to null.
    viewToolbar.setOnClickListener(null);
    viewToolbar = null;
  }
}
