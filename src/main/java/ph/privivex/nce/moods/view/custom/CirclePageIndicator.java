/*
 * Draws one dot per page of the first ViewPager among this view's siblings, filling the current
 * page's dot and outlining the rest. The pager is looked up again on attach, detach and each draw
 * rather than stored. The listener added on attach only triggers a redraw when the page changes,
 * and it is removed on detach. Nothing is drawn without a pager, without an adapter, or with fewer
 * than two pages.
 */
package ph.privivex.nce.moods.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * A row of dots for the pages of the view pager beside it in the layout, the current one filled.
 */
public class CirclePageIndicator extends View {

	private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			invalidate();
		}
	};

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The radius is 3dp in pixels, so a density of 2 gives 6px.
		radius = 3 * getResources().getDisplayMetrics().density;
		pagePaint.setStyle(Paint.Style.STROKE);
		pagePaint.setColor(0xFFBBBBBB);
		currentPaint.setStyle(Paint.Style.FILL);
		currentPaint.setColor(0xFF888888);
	}

	/**
	 * Returns the first ViewPager among the parent's children in child order, or null when the
	 * parent is not a ViewGroup or holds none.
	 */
	private ViewPager findPager() {
		ViewParent parent = getParent();
		if (!(parent instanceof ViewGroup)) {
			return null;
		}
		ViewGroup group = (ViewGroup) parent;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof ViewPager) {
				return (ViewPager) group.getChildAt(i);
			}
		}
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewPager pager = findPager();
		if (pager != null) {
			pager.addOnPageChangeListener(pageListener);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The listener is removed only if this lookup still finds a pager among the siblings.
		ViewPager pager = findPager();
		if (pager != null) {
			pager.removeOnPageChangeListener(pageListener);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ViewPager pager = findPager();
		PagerAdapter adapter = pager != null ? pager.getAdapter() : null;
		int count = adapter != null ? adapter.getCount() : 0;
		if (count < 2) {
			return;
		}
		float step = radius * 3;
		// Centres are spaced three radii apart and the row is centred horizontally: with a width
		// of 100, radius 6 and 3 pages, step is 18 and the first centre is at (100 - 36) / 2 = 32.
		float start = (getWidth() - step * (count - 1)) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(start + step * i, y, radius, i == pager.getCurrentItem() ? currentPaint : pagePaint);
		}
	}
}
