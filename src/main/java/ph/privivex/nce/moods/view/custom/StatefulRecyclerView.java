package ph.privivex.nce.moods.view.custom;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A recycler view that keeps its scroll position while its adapter is taken away and given back.
 */
public class StatefulRecyclerView extends RecyclerView {

	private Parcelable layoutState;

	public StatefulRecyclerView(Context context) {
		super(context);
	}

	public StatefulRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatefulRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the adapter and returns to the position held before the previous adapter left.
	 */
	public void attachAdapter(Adapter adapter) {
		if (getAdapter() != null && getLayoutManager() != null) {
			layoutState = getLayoutManager().onSaveInstanceState();
		}
		setAdapter(adapter);
		if (layoutState != null && getLayoutManager() != null) {
			getLayoutManager().onRestoreInstanceState(layoutState);
			layoutState = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (getLayoutManager() != null) {
			layoutState = getLayoutManager().onSaveInstanceState();
		}
		super.onDetachedFromWindow();
	}
}
