/*
 * Lets the superclass measure first, then, when enabled, replaces the other side with the dominant
 * side times aspectRatio, so the ratio applies to whatever size the layout gave the dominant side.
 * Each setter requests a new layout so the change takes effect, but setAspectRatio does so only
 * while the ratio is enabled, since a disabled view ignores it.
 */
package ph.privivex.nce.moods.view.custom;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view that sizes one side from the other. With width dominant, height = width * ratio;
 * with height dominant, width = height * ratio.
 */
public class AspectRatioImageView extends AppCompatImageView {

	public static final int MEASUREMENT_WIDTH = 0;
	public static final int MEASUREMENT_HEIGHT = 1;

	private float aspectRatio = 1f;
	private boolean aspectRatioEnabled;
	private int dominantMeasurement = MEASUREMENT_WIDTH;

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!aspectRatioEnabled) {
			return;
		}
		int width;
		int height;
		if (dominantMeasurement == MEASUREMENT_HEIGHT) {
			height = getMeasuredHeight();
			// Example: a measured height of 201 with ratio 0.5 gives 100.5, which the cast
			// truncates to a width of 100.
			width = (int) (height * aspectRatio);
		} else {
			width = getMeasuredWidth();
			height = (int) (width * aspectRatio);
		}
		setMeasuredDimension(width, height);
	}

	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		if (aspectRatioEnabled) {
			requestLayout();
		}
	}

	public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
		this.aspectRatioEnabled = aspectRatioEnabled;
		requestLayout();
	}

	public void setDominantMeasurement(int dominantMeasurement) {
		// Only the two constants are accepted, and any other value throws before the current
		// setting is changed.
		if (dominantMeasurement != MEASUREMENT_WIDTH && dominantMeasurement != MEASUREMENT_HEIGHT) {
			throw new IllegalArgumentException("Invalid measurement type.");
		}
		this.dominantMeasurement = dominantMeasurement;
		requestLayout();
	}
}
