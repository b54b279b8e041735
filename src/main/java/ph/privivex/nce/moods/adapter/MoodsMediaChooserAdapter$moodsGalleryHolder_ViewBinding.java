/*
 * Connects the four views of one gallery cell to the fields of its holder, and clears them later.
 * The constructor finds the thumbnail, the play overlay, the badge background and the badge text
 * by id inside the cell and assigns them; ButterKnife throws if one is missing or has another
 * type. `unbind` nulls all four and throws if called a second time.
 */
package ph.privivex.nce.moods.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MoodsMediaChooserAdapter$moodsGalleryHolder_ViewBinding implements Unbinder {
   private MoodsMediaChooserAdapter.moodsGalleryHolder target;

   @UiThread
   public MoodsMediaChooserAdapter$moodsGalleryHolder_ViewBinding(MoodsMediaChooserAdapter.moodsGalleryHolder target, View view) {
      this.target = target;
      target.imageView = Utils.findRequiredViewAsType(view, 2131297031, "field \'imageView\'", ImageView.class);
      target.imageviewPlay = Utils.findRequiredViewAsType(view, 2131298302, "field \'imageviewPlay\'", ImageView.class);
      target.checkCountBG = Utils.findRequiredViewAsType(view, 2131297629, "field \'checkCountBG\'", RelativeLayout.class);
      target.checkCount = Utils.findRequiredViewAsType(view, 2131297628, "field \'checkCount\'", TextView.class);
   }

   @Override
   @CallSuper
   public void unbind() {
      MoodsMediaChooserAdapter.moodsGalleryHolder target = this.target;
      if(target == null) {
         // The target is nulled on the first `unbind`, so a repeated call lands here.
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         this.target = null;
         target.imageView = null;
         target.imageviewPlay = null;
         target.checkCountBG = null;
         target.checkCount = null;
      }
   }
}
