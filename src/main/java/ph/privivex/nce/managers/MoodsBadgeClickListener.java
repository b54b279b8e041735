package ph.privivex.nce.managers;

import android.view.MenuItem;
import android.view.View;

/**
 * Forwards a click to the options item handling of the activity.
 */
public class MoodsBadgeClickListener implements View.OnClickListener {
    /**
     * Click listener that forwards a fixed menu item to the activity.
     */
    final ToolbarManager manager;

    final MenuItem item;

    public MoodsBadgeClickListener(ToolbarManager manager, MenuItem item) {
        this.manager = manager;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // The result of the options handling is dropped, since a click listener returns nothing.
        manager.activity.onOptionsItemSelected(item);
    }
}
