/*
 * Connects the four views of one expression row to the fields of its holder, and clears them again
 * later. The constructor finds each view by id inside the inflated row and stores it in the
 * holder; ButterKnife throws if a view is missing or has another type. `unbind` nulls the same
 * four fields and may run only once per binding.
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

public class MoodsExpressionsAdapter$ViewHolder_ViewBinding implements Unbinder {
   private MoodsExpressionsAdapter.ViewHolder target;

   @UiThread
   public MoodsExpressionsAdapter$ViewHolder_ViewBinding(MoodsExpressionsAdapter.ViewHolder target, View view) {
      this.target = target;
      target.expressionLl = Utils.findRequiredViewAsType(view, 2131296935, "field \'expressionLl\'", LinearLayout.class);
      target.expressionUserPhoto = Utils.findRequiredViewAsType(view, 2131296939, "field \'expressionUserPhoto\'", CircularImageView.class);
      target.expressionUserName = Utils.findRequiredViewAsType(view, 2131296938, "field \'expressionUserName\'", TextView.class);
      target.expressionEmoteType = Utils.findRequiredViewAsType(view, 2131296934, "field \'expressionEmoteType\'", ImageView.class);
   }

   @Override
   @CallSuper
   public void unbind() {
      MoodsExpressionsAdapter.ViewHolder target = this.target;
      // A second `unbind` call finds the target already null and throws, so each binding can be
      // cleared only once.
      if(target == null) {
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         // The stored target is dropped before its fields are cleared, so any later call fails at
         // the null check above.
         this.target = null;
         target.expressionLl = null;
         target.expressionUserPhoto = null;
         target.expressionUserName = null;
         target.expressionEmoteType = null;
      }
   }
}
