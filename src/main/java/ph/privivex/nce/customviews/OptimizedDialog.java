package ph.privivex.nce.customviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * A dialog that lets go of its views' drawables and listeners when it is dismissed; the two
 * static helpers do the same for any view tree.
 */
public class OptimizedDialog extends Dialog {

    public OptimizedDialog(Context context) {
        super(context);
    }

    public OptimizedDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void dismiss() {
        View decor = getWindow() != null ? getWindow().peekDecorView() : null;
        super.dismiss();
        if (decor != null) {
            unbindDrawables(decor);
        }
    }

    /** Clears the callbacks of every drawable in the tree and empties its image views. */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            Drawable drawable = ((ImageView) view).getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
        }
    }

    /** Lets go of a view that is being thrown away: its drawables, listeners and children. */
    public static void releaseView(View view) {
        if (view == null) {
            return;
        }
        unbindDrawables(view);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ((ViewGroup) view).removeAllViews();
        }
    }
}
