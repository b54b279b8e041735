/*
 * Puts the main screen back when the contacts search view closes: home-up mode off, main views
 * shown and the contact-list floating button reset.
 */
package ph.privivex.nce.managers;

import android.support.v7.widget.SearchView;

import ph.privivex.nce.contacts.MultiContactView_;

/**
 * Set on close for search view.
 */
public class ContactsSearchCloseListener implements SearchView.OnCloseListener {
    final ToolbarManager manager;

    public ContactsSearchCloseListener(ToolbarManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onClose() {
        manager.activity.setHomeUpMode(false);
        manager.activity.showMainViews(true);
        manager.fabButtonManager.updateForFragment(MultiContactView_.class.getSimpleName(), false);
        // Returning false keeps the SearchView's own close handling, which clears the query and
        // collapses the field.
        return false;
    }
}
