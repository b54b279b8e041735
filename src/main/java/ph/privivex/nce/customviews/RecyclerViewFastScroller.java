/*
 * Puts a draggable handle and a label bubble beside a RecyclerView. While the handle is dragged,
 * onTouchEvent moves it to the finger and scrolls the list to the same fraction of its items, and
 * the bubble shows the adapter's text for that item. When the list scrolls any other way, the
 * scroll listener moves the handle to match. setViewsToUse must be called first, since touches are
 * passed through while there is no handle, and both directions do nothing until the view has a
 * height.
 */
package ph.privivex.nce.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A drag handle beside a RecyclerView: dragging it scrolls the list to the same proportion and a
 * bubble shows the text the adapter gives for the row reached.
 */
public class RecyclerViewFastScroller extends LinearLayout {

	/** Implemented by adapters that label rows in the bubble, e.g. with a name's first letter. */
	public interface BubbleTextGetter {
		/**
		 * Called with the adapter position the drag has reached.
		 */
		String getBubbleText(int pos);
	}

	private TextView bubble;
	private View handle;
	private RecyclerView recyclerView;
	/**
	 * This view's own height in pixels, set in onSizeChanged; while it is 0, scrolling and
	 * positioning are skipped.
	 */
	private int height;

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView view, int dx, int dy) {
			// Ignored during a drag, when the handle is selected, so list scrolls caused by the
			// drag do not move the handle back.
			if (handle == null || handle.isSelected()) {
				return;
			}
			int offset = view.computeVerticalScrollOffset();
			int range = view.computeVerticalScrollRange() - view.computeVerticalScrollExtent();
			// Maps the list's scroll fraction onto this view. For example, offset 500 of a 2000
			// range at height 800 gives y = 200. A list too short to scroll puts the handle at the
			// top.
			setPosition(range <= 0 ? 0f : height * (float) offset / range);
		}
	};

	public RecyclerViewFastScroller(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setClipChildren(false);
	}

	public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setClipChildren(false);
	}

	public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(HORIZONTAL);
		setClipChildren(false);
	}

	/** Inflates the scroller's layout and finds its bubble and handle in it. */
	public void setViewsToUse(int layoutResId, int bubbleResId, int handleResId) {
		// The inflated layout is added as this view's children.
		LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
		bubble = (TextView) findViewById(bubbleResId);
		if (bubble != null) {
			// The bubble shows only during a drag.
			bubble.setVisibility(INVISIBLE);
		}
		handle = findViewById(handleResId);
	}

	public TextView getBubble() {
		return bubble;
	}

	public void setRecyclerView(RecyclerView view) {
		if (recyclerView != null) {
			// Removes the listener from the old list so it does not keep moving this handle.
			recyclerView.removeOnScrollListener(scrollListener);
		}
		recyclerView = view;
		if (recyclerView != null) {
			recyclerView.addOnScrollListener(scrollListener);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (handle == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press left of the handle is refused, so the touch goes to the views
				// underneath, such as the list.
				if (event.getX() < handle.getX() - handle.getPaddingLeft()) {
					return false;
				}
				handle.setSelected(true);
				if (bubble != null) {
					bubble.setVisibility(VISIBLE);
				}
				// fall through
			case MotionEvent.ACTION_MOVE:
				// Reached from ACTION_DOWN too, so the handle jumps to the finger and the list
				// scrolls there as soon as it is pressed.
				setPosition(event.getY());
				scrollListTo(event.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handle.setSelected(false);
				if (bubble != null) {
					bubble.setVisibility(INVISIBLE);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void scrollListTo(float y) {
		if (recyclerView == null || recyclerView.getAdapter() == null || height == 0) {
			return;
		}
		int count = recyclerView.getAdapter().getItemCount();
		if (count == 0) {
			return;
		}
		// The touch position can pass the view's edges while dragging, so the fraction is clamped
		// to 0..1.
		float proportion = Math.max(0f, Math.min(1f, y / height));
		// For example, y 400 of height 800 with 50 items gives item 25. At the very bottom the
		// fraction 1 would give 50, clamped to the last item, 49.
		int position = Math.max(0, Math.min(count - 1, (int) (proportion * count)));
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
		} else {
			recyclerView.scrollToPosition(position);
		}
		if (bubble != null && recyclerView.getAdapter() instanceof BubbleTextGetter) {
			bubble.setText(((BubbleTextGetter) recyclerView.getAdapter()).getBubbleText(position));
		}
	}

	private void setPosition(float y) {
		if (handle == null || height == 0) {
			return;
		}
		float position = y / height;
		int handleHeight = handle.getHeight();
		// Moves the handle over the track, the height minus the handle's own height, so it never
		// hangs off the bottom.
		handle.setY(clamp(0, height - handleHeight, (int) ((height - handleHeight) * position)));
		if (bubble != null) {
			int bubbleHeight = bubble.getHeight();
			// The bubble's lower limit is half a handle above the bottom.
			bubble.setY(clamp(0, height - bubbleHeight - handleHeight / 2,
					(int) ((height - bubbleHeight) * position)));
		}
	}

	private static int clamp(int min, int max, int value) {
		// Taking the max of min and max keeps the range valid when the view is shorter than the
		// handle: clamp(0, -10, 5) returns 0.
		return Math.min(Math.max(min, value), Math.max(min, max));
	}
}
