/*
 * Vertical layout manager for the contact list that prints an exception from a layout pass instead
 * of letting it propagate. After each pass it sets fast-scroller and attach-panel visibility from
 * the first visible position. At position 0 the panel is hidden. At -1, meaning nothing is
 * visible, the scroller is hidden and the panel shown. At any other position the panel is shown.
 */
package ph.privivex.nce.contacts;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * LinearLayoutManager subclass that catches exceptions thrown while laying out
 * children and manages panel/scroller visibility based on the first visible
 * position.
 */
class SafeLayoutManager extends LinearLayoutManager {
    final MessageRecipientSelectionActivity activity;

    SafeLayoutManager(MessageRecipientSelectionActivity activity, Context context) {
        super(context, LinearLayoutManager.VERTICAL, false);
        this.activity = activity;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception ex) {
            // Because the exception is swallowed, the visibility logic below still runs on
            // whatever children were laid out.
            ex.printStackTrace();
        }
        int firstVisiblePos = findFirstVisibleItemPosition();
        if (firstVisiblePos == 0) {
            // For example, first 0 and last 9 gives 10 visible items, so the scroller can appear
            // only if the adapter holds more than 10.
            int totalVisibleItems = findLastVisibleItemPosition() - firstVisiblePos + 1;
            activity.attachPanel.setVisibility(View.GONE);
            // The scroller also needs the list to be off its exact top, checked through the shared
            // static layout manager, and a selection mode other than 2.
            if (activity.contactAdapter != null
                    && activity.contactAdapter.getItemCount() > totalVisibleItems
                    && MessageRecipientSelectionActivity.layoutManager != null
                    && (MessageRecipientSelectionActivity.layoutManager.findViewByPosition(0) == null
                    || MessageRecipientSelectionActivity.layoutManager.findFirstVisibleItemPosition() != 0
                    || MessageRecipientSelectionActivity.layoutManager.findViewByPosition(0).getTop() != 0)
                    && MessageRecipientSelectionActivity.selectionMode != 2) {
                activity.fastScroller.setVisibility(View.VISIBLE);
            } else {
                activity.fastScroller.setVisibility(View.GONE);
            }
        } else if (firstVisiblePos == -1) {
            activity.fastScroller.setVisibility(View.GONE);
            activity.attachPanel.setVisibility(View.VISIBLE);
        } else {
            // Fast-scroller visibility is left as it was in this branch.
            activity.attachPanel.setVisibility(View.VISIBLE);
        }
    }
}
