// Stand-in for the unserved roughike BottomBar library: listener told when a new tab is selected.
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface OnTabSelectListener {
    void onTabSelected(@IdRes int tabId);
}
