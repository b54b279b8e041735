package ehorizon.ph.base.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Even space around the items of a grid: 4 dp on every side of every item.
 */
public class SpaceItemsDecoration extends RecyclerView.ItemDecoration {

    private static final int SPACE_DP = 4;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SPACE_DP,
                view.getResources().getDisplayMetrics());
        outRect.set(space, space, space, space);
    }
}
