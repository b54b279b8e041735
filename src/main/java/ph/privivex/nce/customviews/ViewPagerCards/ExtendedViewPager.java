package ph.privivex.nce.customviews.ViewPagerCards;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import ph.privivex.nce.customviews.CustomTouchImageView;

/**
 * A ViewPager of zoomable images: a page whose image is zoomed in scrolls the image instead of
 * turning the page, until the image's edge is reached.
 */
public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
		if (view instanceof CustomTouchImageView) {
			return ((CustomTouchImageView) view).canScrollHorizontallyFroyo(-dx);
		}
		return super.canScroll(view, checkV, dx, x, y);
	}
}
