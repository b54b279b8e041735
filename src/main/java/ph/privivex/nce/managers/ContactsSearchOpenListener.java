package ph.privivex.nce.managers;

import android.view.View;

import ph.privivex.nce.contacts.MultiContactView_;

/**
 * Hides the main views when the contacts search is opened.
 */
public class ContactsSearchOpenListener implements View.OnClickListener {
    /**
     * Click listener for opening the contacts search.
     */
    final ToolbarManager manager;

    public ContactsSearchOpenListener(ToolbarManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(View view) {
        // The main views are hidden before the FAB is updated for the contacts view.
        manager.activity.hideMainViews();

        // set fab view button on the main activity
        manager.fabButtonManager.updateForFragment(MultiContactView_.class.getSimpleName(), true);
    }
}
