package ph.privivex.nce.moods.adapter;

import android.view.MenuItem;

/**
 * Item picks of the bottom sheet opened by MoodsPostsAdapter$4; returning false lets the sheet
 * close.
 */
class MoodsPostsAdapter$4$1 implements MenuItem.OnMenuItemClickListener {
    final MoodsPostsAdapter$4 this$1;

    MoodsPostsAdapter$4$1(final MoodsPostsAdapter$4 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
