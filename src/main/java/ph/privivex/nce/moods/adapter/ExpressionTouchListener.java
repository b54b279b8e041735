/*
 * Forwards raw touch events from a row's expression view to the adapter, together with the holder,
 * the row position and the shared selectedExpression array.
 */
package ph.privivex.nce.moods.adapter;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sends every touch on the row's expression view to onExpressionTouch.
 */
class ExpressionTouchListener implements View.OnTouchListener {
    final MoodsPostsAdapter adapter;
    final MoodsPostsAdapter.ItemViewHolder holder;
    final int position;
    final int[] selectedExpression;
    
    ExpressionTouchListener(final MoodsPostsAdapter moodsPostsAdapter, final MoodsPostsAdapter.ItemViewHolder holder, final int position, final int[] selectedExpression) {
        this.adapter = moodsPostsAdapter;
        this.holder = holder;
        this.position = position;
        this.selectedExpression = selectedExpression;
    }
    
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        this.adapter.onExpressionTouch(this.holder, this.position, motionEvent, this.selectedExpression);
        // Returning true for every event keeps the view's own onTouchEvent from running. Click and
        // long-click listeners on that same view are then not triggered through it.
        return true;
    }
}
