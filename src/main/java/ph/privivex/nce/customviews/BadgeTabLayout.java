/*
 * A TabLayout whose tabs can get a custom view made of an icon and a badge. with(position) and its
 * aliases return a Builder that first reads the tab's current badge state from that view, so
 * callers change only what they set. build() then creates the custom view if it is missing and
 * writes the icon, badge visibility and count. The icon and badge are found through the fixed ids
 * that createTabView gives them.
 */
package ph.privivex.nce.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A TabLayout whose tabs show an icon with a badge. A tab is changed through a Builder: set the
 * icon, hasBadge and badgeCount, then build() (or apply()). A badge with a count of 0 is a dot.
 */
public class BadgeTabLayout extends TabLayout {

    public BadgeTabLayout(Context context) {
        super(context);
    }

    public BadgeTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Builder with(int position) {
        // Each call makes a new Builder holding a snapshot of the tab's badge state; changes take
        // effect only on build().
        return new Builder(this, position);
    }

    public Builder tab(int position) {
        return with(position);
    }

    public Builder getTab(int position) {
        return with(position);
    }

    public Builder getTabBuilder(int position) {
        return with(position);
    }

    public Builder getTabView(int position) {
        return with(position);
    }

    public static class Builder {

        /**
         * These ids are looked up only inside a tab's custom view, so other views in the layout
         * may use the same ids.
         */
        private static final int ICON_ID = 1;
        private static final int BADGE_ID = 2;

        private final BadgeTabLayout layout;
        private final int position;
        private int iconResId;

        /**
         * Public so callers set them directly before build(); the constructor fills them from the
         * tab's current view.
         */
        public boolean hasBadge;
        public int badgeCount;

        Builder(BadgeTabLayout layout, int position) {
            this.layout = layout;
            this.position = position;
            TabLayout.Tab tab = layout.getTabAt(position);
            View custom = tab != null ? tab.getCustomView() : null;
            if (custom != null) {
                TextView badge = (TextView) custom.findViewById(BADGE_ID);
                // Reading the current state lets a later build() that only changes the icon keep
                // the badge as it was.
                hasBadge = badge != null && badge.getVisibility() == View.VISIBLE;
                if (badge != null && badge.getText().length() > 0) {
                    // The badge text is only ever "" or a decimal count written by build(), so
                    // parsing it gives back that count.
                    badgeCount = Integer.parseInt(badge.getText().toString());
                }
            }
        }

        public Builder icon(int resId) {
            this.iconResId = resId;
            return this;
        }

        public Builder setIcon(int resId) {
            return icon(resId);
        }

        public Builder setIconResource(int resId) {
            return icon(resId);
        }

        /**
         * Does nothing if no tab exists at this position. An existing custom view must be one made
         * by createTabView, since the icon and badge are found by its ids.
         */
        public void build() {
            TabLayout.Tab tab = layout.getTabAt(position);
            if (tab == null) {
                return;
            }
            View custom = tab.getCustomView();
            if (custom == null) {
                custom = createTabView(layout.getContext());
                tab.setCustomView(custom);
            }
            ImageView icon = (ImageView) custom.findViewById(ICON_ID);
            // An iconResId of 0 means no icon was set on this Builder; the tab's own icon is then
            // copied in, but only into an empty ImageView, so it is not set again on each build.
            if (iconResId != 0) {
                icon.setImageResource(iconResId);
            } else if (tab.getIcon() != null && icon.getDrawable() == null) {
                icon.setImageDrawable(tab.getIcon());
            }
            TextView badge = (TextView) custom.findViewById(BADGE_ID);
            badge.setVisibility(hasBadge ? View.VISIBLE : View.GONE);
            // A count of 0 or less leaves the text empty; with hasBadge the badge then shows as a
            // small red dot.
            badge.setText(badgeCount > 0 ? String.valueOf(badgeCount) : "");
        }

        public void apply() {
            build();
        }

        private static View createTabView(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            FrameLayout frame = new FrameLayout(context);
            ImageView icon = new ImageView(context);
            icon.setId(ICON_ID);
            frame.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            TextView badge = new TextView(context);
            badge.setId(BADGE_ID);
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            badge.setGravity(Gravity.CENTER);
            // A 16 dp square; at density 3 it is 48 px high and at least 48 px wide, and the 24 px
            // corner radius makes it round, or a pill for longer counts.
            int size = (int) (16 * density);
            badge.setMinWidth(size);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.RED);
            background.setCornerRadius(size / 2f);
            badge.setBackground(background);
            // Hidden until build() turns on hasBadge.
            badge.setVisibility(View.GONE);
            frame.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, size,
                    Gravity.TOP | Gravity.END));
            return frame;
        }
    }
}
