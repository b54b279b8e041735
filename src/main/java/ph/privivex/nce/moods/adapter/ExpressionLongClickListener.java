/*
 * The long-press counterpart of ExpressionClickListener, with the same logic. It vibrates for 100
 * ms, then shows the expression popup when selectedExpression holds 0, or clears it and calls
 * onPostLongPress otherwise.
 */
package ph.privivex.nce.moods.adapter;

import android.view.View;

class ExpressionLongClickListener implements View.OnLongClickListener {
    final MoodsPostsAdapter adapter;
    final MoodsPostsAdapter.ItemViewHolder holder;
    final int position;
    /**
     * A shared one-element array; a change to element 0 is visible to every holder of the same
     * array.
     */
    final int[] selectedExpression;
    
    ExpressionLongClickListener(final MoodsPostsAdapter moodsPostsAdapter, final int[] selectedExpression, final MoodsPostsAdapter.ItemViewHolder holder, final int position) {
        this.adapter = moodsPostsAdapter;
        this.selectedExpression = selectedExpression;
        this.holder = holder;
        this.position = position;
    }
    
    @Override
    public boolean onLongClick(final View view) {
        this.adapter.vibrator.vibrate(100L);
        final String tag = MoodsPostsAdapter.logTag;
        new StringBuilder("selectedExpression: ").append(this.selectedExpression[0]);
        // A value of 0 calls showExpressionPopup. Otherwise the value is cleared to 0, so onPostLongPress
        // receives 0.
        if (this.selectedExpression[0] == 0) {
            this.adapter.showExpressionPopup(this.holder, this.position, this.selectedExpression);
        }
        else {
            this.selectedExpression[0] = 0;
            this.adapter.onPostLongPress(this.selectedExpression[0], this.position);
        }
        // Returning true consumes the long press, so Android does not also deliver a click for the
        // same press.
        return true;
    }
}
