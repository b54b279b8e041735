package ph.privivex.nce.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A LinearLayoutManager whose vertical scrolling can be switched off (enabled = false), and which
 * tolerates the adapter changing during a layout pass.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

	public boolean enabled = true;

	public CustomLinearLayoutManager(Context context) {
		super(context);
	}

	@Override
	public boolean canScrollVertically() {
		return enabled && super.canScrollVertically();
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			// The data changed under the layout; the next pass lays out the new data.
		}
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}
}
