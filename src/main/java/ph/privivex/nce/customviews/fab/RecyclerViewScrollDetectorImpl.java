package ph.privivex.nce.customviews.fab;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;

import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;

/**
 * Hides the floating button (and any other views given) while a list scrolls down, and shows them
 * again when it scrolls up. Moves smaller than the threshold are ignored.
 */
public class RecyclerViewScrollDetectorImpl extends RecyclerView.OnScrollListener {

    public FloatingActionButton fab;
    public List<View> otherViews;
    public Animation dismissAnimation;
    public HalfPriceAndroidClientActivity host;
    /** The page of the host the list belongs to. */
    public int activityType;

    private int scrollThreshold;

    public void setScrollThreshold(int scrollThreshold) {
        this.scrollThreshold = scrollThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (Math.abs(dy) <= scrollThreshold) {
            return;
        }
        if (dy > 0) {
            onScrollDown();
        } else {
            onScrollUp();
        }
    }

    private void onScrollDown() {
        if (fab != null && fab.isShown()) {
            if (dismissAnimation != null) {
                fab.startAnimation(dismissAnimation);
            }
            fab.hide();
        }
        setOthersVisible(false);
    }

    private void onScrollUp() {
        if (fab != null && !fab.isShown()) {
            fab.show();
        }
        setOthersVisible(true);
    }

    private void setOthersVisible(boolean visible) {
        if (otherViews != null) {
            for (View view : otherViews) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
