// Stand-in for the unserved roughike BottomBar library: a horizontal bar of tabs that selects a tab on tap and tells its listeners.
package com.roughike.bottombar;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs are the {@link BottomBarTab} children of the bar in the layout, in order. A tap on a
 * tab selects it and calls the select listener with its id; a tap on the selected tab calls the
 * reselect listener instead.
 */
public class BottomBar extends LinearLayout {

    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int currentTabPosition = -1;
    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context) {
        super(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof BottomBarTab) {
            final BottomBarTab tab = (BottomBarTab) child;
            tabs.add(tab);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(tabs.indexOf(tab));
                }
            });
            if (currentTabPosition < 0) {
                currentTabPosition = 0;
                tab.setSelected(true);
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        int index = tabs.indexOf(child);
        if (index >= 0) {
            tabs.remove(index);
            if (currentTabPosition >= tabs.size()) {
                currentTabPosition = tabs.size() - 1;
            }
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    /** The tab whose view id is tabId, or null when the bar has none. */
    public BottomBarTab getTabWithId(@IdRes int tabId) {
        for (BottomBarTab tab : tabs) {
            if (tab.getId() == tabId) {
                return tab;
            }
        }
        return null;
    }

    /** Selects the tab at position; the select listener is called when the selection changes. */
    public void selectTabAtPosition(int position, boolean animate) {
        if (position < 0 || position >= tabs.size() || position == currentTabPosition) {
            return;
        }
        select(position);
    }

    /** Selects the tab whose view id is tabResId, as {@link #selectTabAtPosition(int, boolean)} does. */
    public void selectTabWithId(@IdRes int tabResId) {
        selectTabAtPosition(tabs.indexOf(getTabWithId(tabResId)), false);
    }

    private void onTabClicked(int position) {
        if (position < 0) {
            return;
        }
        if (position == currentTabPosition) {
            if (onTabReselectListener != null) {
                onTabReselectListener.onTabReSelected(tabs.get(position).getId());
            }
        } else {
            select(position);
        }
    }

    private void select(int position) {
        if (currentTabPosition >= 0 && currentTabPosition < tabs.size()) {
            tabs.get(currentTabPosition).setSelected(false);
        }
        currentTabPosition = position;
        BottomBarTab tab = tabs.get(position);
        tab.setSelected(true);
        if (onTabSelectListener != null) {
            onTabSelectListener.onTabSelected(tab.getId());
        }
    }
}
