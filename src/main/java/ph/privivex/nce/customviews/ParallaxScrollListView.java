/*
 * Enlarges a header image while the list is dragged down past its top and restores it on release.
 * overScrollBy grows the image by half of each downward overscroll, up to (1 + zoomRatio) times
 * its resting height, and onTouchEvent sets that resting height back when the finger lifts or the
 * gesture is cancelled. The resting height is captured on the first pull, so the image must be
 * laid out by then.
 */
package ph.privivex.nce.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * A list whose header image grows when the list is pulled down past its top, up to the bounds
 * ratio times its own height, and springs back when the finger is lifted.
 */
public class ParallaxScrollListView extends ListView {

	private ImageView parallaxImageView;
	/**
	 * -1 until the first pull records the image's resting height; onTouchEvent restores nothing
	 * before that.
	 */
	private int imageViewHeight = -1;
	private double zoomRatio = 1;

	public ParallaxScrollListView(Context context) {
		super(context);
	}

	public ParallaxScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParallaxScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setParallaxImageView(ImageView imageView) {
		this.parallaxImageView = imageView;
		if (imageView != null) {
			// CENTER_CROP makes the image fill the taller view instead of stretching.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}

	/** The header may grow by this multiple of its height (1 lets it double). */
	public void setViewsBounds(double zoomRatio) {
		this.zoomRatio = zoomRatio;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Only finger drags count, not flings, and a negative deltaY is a pull downward past the
		// top.
		if (parallaxImageView != null && isTouchEvent && deltaY < 0) {
			ViewGroup.LayoutParams params = parallaxImageView.getLayoutParams();
			if (imageViewHeight < 0) {
				imageViewHeight = parallaxImageView.getHeight();
			}
			// For example, a resting height of 300 with zoomRatio 1 allows up to 600 px.
			int maxHeight = (int) (imageViewHeight * (1 + zoomRatio));
			// Grows by half the drag: a deltaY of -40 adds 20 px. A step that would pass the
			// maximum is skipped entirely rather than clamped.
			if (params != null && parallaxImageView.getHeight() - deltaY / 2 <= maxHeight) {
				params.height = parallaxImageView.getHeight() - deltaY / 2;
				parallaxImageView.requestLayout();
			}
		}
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				&& parallaxImageView != null && imageViewHeight > 0) {
			ViewGroup.LayoutParams params = parallaxImageView.getLayoutParams();
			// Resets straight to the resting height, with no animation.
			if (params != null && params.height != imageViewHeight) {
				params.height = imageViewHeight;
				parallaxImageView.requestLayout();
			}
		}
		return super.onTouchEvent(event);
	}
}
