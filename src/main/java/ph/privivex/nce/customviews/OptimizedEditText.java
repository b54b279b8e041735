package ph.privivex.nce.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An edit text that tells a listener after each layout pass, e.g. when its line count changed.
 */
public class OptimizedEditText extends AppCompatEditText {

    /** Either form may be implemented; the view calls onLayout(EditText), which defaults to onLayout(). */
    public interface OnLayoutListener {
        default void onLayout() {
        }

        default void onLayout(EditText view) {
            onLayout();
        }
    }

    private OnLayoutListener onLayoutListener;

    public OptimizedEditText(Context context) {
        super(context);
    }

    public OptimizedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptimizedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        this.onLayoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (onLayoutListener != null) {
            onLayoutListener.onLayout(this);
        }
    }
}
