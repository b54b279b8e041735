/*
 * Lets the contacts search item expand freely and, on collapse, returns the screen to normal:
 * home-up off, main views shown, the contact list redrawn and its floating button shown.
 */
package ph.privivex.nce.managers;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import ph.privivex.nce.contacts.MultiContactView_;

/**
 * Handles expanding and collapsing of the contacts search item.
 */
public class ContactsSearchExpandListener implements MenuItemCompat.OnActionExpandListener {
    final ToolbarManager manager;

    public ContactsSearchExpandListener(ToolbarManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true lets the item expand; nothing else happens on expansion.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        manager.activity.setHomeUpMode(false);
        manager.activity.showMainViews(true);
        // peopleManager stays null until loadState finds one on the activity; the redraw is then
        // skipped while the views are still restored.
        if (manager.peopleManager != null) {
            manager.peopleManager.multiContactView.adapter.notifyDataSetChanged();
        }
        manager.fabButtonManager.showFabButton(MultiContactView_.class.getSimpleName(), true);
        // Returning true lets the collapse go ahead.
        return true;
    }
}
