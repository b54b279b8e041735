/*
 * Hands touch events to the ViewPager only while paging is enabled; otherwise it neither
 * intercepts nor handles them, so swipes never change the page, while code can still set the page.
 */
package ph.privivex.nce.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose pages change only from code while paging by swipe is off.
 */
public class NonSwipeableViewPager extends ViewPager {

	/**
	 * Starts disabled; setPagingEnabled(true) restores normal swiping.
	 */
	private boolean pagingEnabled = false;

	public NonSwipeableViewPager(Context context) {
		super(context);
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When disabled, super is not called at all and false lets the touch reach the pages' own
		// views.
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onTouchEvent(event);
	}
}
