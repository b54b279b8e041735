package ph.privivex.nce.moods.adapter;

import android.view.MenuItem;

/**
 * Item picks of the bottom sheet opened by BottomSheetClickListener; returning false lets the sheet
 * close.
 */
class BottomSheetItemClickListener implements MenuItem.OnMenuItemClickListener {
    final BottomSheetClickListener sheetClickListener;

    BottomSheetItemClickListener(final BottomSheetClickListener sheetClickListener) {
        this.sheetClickListener = sheetClickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
