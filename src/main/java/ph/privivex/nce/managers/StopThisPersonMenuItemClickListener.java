/*
 * Relays each toolbar menu click to the activity's onOptionsItemSelected and returns its result,
 * telling the toolbar whether the click was used.
 */
package ph.privivex.nce.managers;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Forwards toolbar menu clicks to the activity.
 */
public class StopThisPersonMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    final ToolbarManager manager;

    public StopThisPersonMenuItemClickListener(ToolbarManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // manager.activity is read when the click happens, so it is the activity stored by the
        // manager's most recent loadState.
        return manager.activity.onOptionsItemSelected(item);
    }
}
