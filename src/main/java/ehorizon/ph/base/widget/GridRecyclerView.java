/*
 * A RecyclerView subclass that adds no behaviour of its own: each of its three constructors passes
 * its arguments straight to the matching RecyclerView constructor, so it can be inflated from XML
 * or built in code.
 */
package ehorizon.ph.base.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView the sticker grids are laid out in.
 */
public class GridRecyclerView extends RecyclerView {

    public GridRecyclerView(Context context) {
        super(context);
    }

    public GridRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
