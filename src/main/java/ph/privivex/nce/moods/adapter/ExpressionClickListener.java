/*
 * Handles a guarded click on a row's expression control. It vibrates for 100 ms and then,
 * depending on selectedExpression, either shows the expression popup or clears the current
 * expression. It returns true to report the click as handled.
 */
package ph.privivex.nce.moods.adapter;

import android.view.View;

import ph.privivex.nce.moods.view.custom.ClickGuard;

class ExpressionClickListener extends ClickGuard.GuardedOnClickListener {
    final MoodsPostsAdapter adapter;
    final MoodsPostsAdapter.ItemViewHolder holder;
    final int position;
    /**
     * A one-element array, so a value written here is seen by any other holder of the same array.
     */
    final int[] selectedExpression;
    
    ExpressionClickListener(final MoodsPostsAdapter moodsPostsAdapter, final int[] selectedExpression, final MoodsPostsAdapter.ItemViewHolder holder, final int position) {
        super();
        this.adapter = moodsPostsAdapter;
        this.selectedExpression = selectedExpression;
        this.holder = holder;
        this.position = position;
    }
    
    @Override
    public final boolean onGuardedClick(final View view) {
        this.adapter.vibrator.vibrate(100L);
        final String tag = MoodsPostsAdapter.logTag;
        new StringBuilder("selectedExpression: ").append(this.selectedExpression[0]);
        // A value of 0 calls showExpressionPopup. Any other value is reset to 0 first, so onPostLongPress
        // always receives 0.
        if (this.selectedExpression[0] == 0) {
            this.adapter.showExpressionPopup(this.holder, this.position, this.selectedExpression);
        }
        else {
            this.selectedExpression[0] = 0;
            this.adapter.onPostLongPress(this.selectedExpression[0], this.position);
        }
        return true;
    }
}
