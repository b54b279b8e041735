package ph.privivex.nce.moods.view.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A recycler view placed inside a scrolling parent. With wrap content it takes the full height of
 * its items; flattened it leaves all scrolling to the parent.
 */
public class WrapRecyclerView extends RecyclerView {

	private boolean wrapContent = true;

	public WrapRecyclerView(Context context) {
		super(context);
	}

	public WrapRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WrapRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWrapContent(boolean wrapContent) {
		this.wrapContent = wrapContent;
		requestLayout();
	}

	public void setFlattened(boolean flattened) {
		setNestedScrollingEnabled(!flattened);
		setOverScrollMode(flattened ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (wrapContent) {
			heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthSpec, heightSpec);
	}
}
