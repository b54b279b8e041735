/*
 * On a guarded click, builds a bottom sheet on the main activity instance from a menu resource,
 * attaches a BottomSheetItemClickListener that receives this listener, and shows the sheet.
 */
package ph.privivex.nce.moods.adapter;

import android.view.View;

import com.cocosw.bottomsheet.BottomSheet;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.moods.view.custom.ClickGuard;

class BottomSheetClickListener extends ClickGuard.GuardedOnClickListener {
    final MoodsPostsAdapter adapter;
    
    BottomSheetClickListener(final MoodsPostsAdapter adapter) {
        super();
        this.adapter = adapter;
    }
    
    @Override
    public final boolean onGuardedClick(final View view) {
        // The sheet is built on the activity singleton, not on the adapter's context.
        final BottomSheet.Builder builder = new BottomSheet.Builder(HalfPriceAndroidClientActivity.getInstance());
        builder.sheet(2131492877);
        // BottomSheetItemClickListener is set as the listener before the sheet is shown.
        builder.listener(new BottomSheetItemClickListener(this));
        builder.show();
        return false;
    }
}
