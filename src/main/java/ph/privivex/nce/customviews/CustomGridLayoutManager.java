package ph.privivex.nce.customviews;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A GridLayoutManager that tolerates the adapter changing during a layout pass.
 */
public class CustomGridLayoutManager extends GridLayoutManager {

	public CustomGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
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
