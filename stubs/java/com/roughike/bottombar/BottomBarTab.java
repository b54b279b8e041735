// Stand-in for the unserved roughike BottomBar library: one tab of a BottomBar, with a count badge.
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A tab is declared in the layout as a child of {@link BottomBar} with an android:id (the tab id
 * the listeners receive); its own children (icon, title) are laid out as the layout gives them.
 * The badge is a small counter drawn over the tab's top end corner.
 */
public class BottomBarTab extends FrameLayout {

    private TextView badge;

    public BottomBarTab(Context context) {
        super(context);
    }

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows count on the badge; 0 or less removes the badge. */
    public void setBadgeCount(int count) {
        if (count <= 0) {
            removeBadge();
            return;
        }
        if (badge == null) {
            badge = new TextView(getContext());
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            int pad = dp(4);
            badge.setPadding(pad, 0, pad, 0);
            badge.setMinWidth(dp(16));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.RED);
            background.setCornerRadius(dp(8));
            badge.setBackground(background);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END);
            addView(badge, params);
        }
        badge.setText(String.valueOf(count));
        badge.setVisibility(VISIBLE);
        badge.bringToFront();
    }

    public void removeBadge() {
        if (badge != null) {
            removeView(badge);
            badge = null;
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
