/*
 * Gives a text view the typeface FontUtils.getLightTypeface() returns, set by init() from every
 * constructor after super() has applied the XML attributes.
 */
package ph.privivex.nce.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ph.privivex.nce.utils.FontUtils;

/**
 * Drawn in Roboto from the app's assets, keeping any bold or italic style set on it.
 */
public class RobotoLightTextView extends AppCompatTextView {

    public RobotoLightTextView(Context context) {
        super(context);
        init();
    }

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RobotoLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Layout previews return here, so FontUtils is never called in the editor and the default
        // typeface shows.
        if (isInEditMode()) {
            return;
        }
        Typeface current = getTypeface();
        // Passing the current style keeps a textStyle such as bold; with no typeface, NORMAL is
        // used.
        setTypeface(FontUtils.getLightTypeface(), current != null ? current.getStyle() : Typeface.NORMAL);
    }
}
