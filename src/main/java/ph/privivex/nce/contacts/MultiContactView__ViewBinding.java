/*
 * Connects a MultiContactView_ to the views of its inflated layout. The constructor finds each
 * view in source by resource id and stores it in the matching target field, and unbind sets every
 * one of those fields back to null. The binding holds the target only between those two calls, so
 * unbind may run once. Views are looked up with the Butterknife required-view helpers, so the
 * layout must contain every id listed here.
 */
package ph.privivex.nce.contacts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.RecyclerViewFastScroller;

public class MultiContactView__ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses its null state to detect a second call.
   */
  private MultiContactView_ target;

  @UiThread
  public MultiContactView__ViewBinding(MultiContactView_ target, View source) {
    this.target = target;

    // Each lookup requires the id to exist in source and the view to be of the stated class,
    // otherwise it throws; the quoted field name only labels that error. Some field names differ
    // from their ids, for example contactsListView comes from recycler_view and noResults from
    // no_one_there.
    target.noResults = Utils.findRequiredViewAsType(source, R.id.no_one_there, "field 'noResults'", TextView.class);
    target.selectortabs = Utils.findRequiredViewAsType(source, R.id.selectortabs, "field 'selectortabs'", LinearLayout.class);
    target.noContacts = Utils.findRequiredViewAsType(source, R.id.no_contacts, "field 'noContacts'", LinearLayout.class);
    target.noVoopeeContacts = Utils.findRequiredViewAsType(source, R.id.no_voopee_contacts, "field 'noVoopeeContacts'", LinearLayout.class);
    target.noContactPermission = Utils.findRequiredViewAsType(source, R.id.no_contact_permission, "field 'noContactPermission'", LinearLayout.class);
    target.goSettingsBtn = Utils.findRequiredViewAsType(source, R.id.go_settings_btn, "field 'goSettingsBtn'", Button.class);
    target.allContactsBtn = Utils.findRequiredViewAsType(source, R.id.all_contacts_btn, "field 'allContactsBtn'", Button.class);
    target.voopeeContactsBtn = Utils.findRequiredViewAsType(source, R.id.voopee_contacts_btn, "field 'voopeeContactsBtn'", Button.class);
    target.btnAddContact = Utils.findRequiredViewAsType(source, R.id.btn_add_contact, "field 'btnAddContact'", Button.class);
    target.recyclerContainer = Utils.findRequiredViewAsType(source, R.id.recycler_container, "field 'recyclerContainer'", RelativeLayout.class);
    target.btnAddVoopeeContact = Utils.findRequiredViewAsType(source, R.id.btn_add_voopee_contact, "field 'btnAddVoopeeContact'", ImageView.class);
    target.btn_fb = Utils.findRequiredViewAsType(source, R.id.btn_fb, "field 'btn_fb'", ImageView.class);
    target.btn_twitter = Utils.findRequiredViewAsType(source, R.id.btn_twitter, "field 'btn_twitter'", ImageView.class);
    target.fastScroller = Utils.findRequiredViewAsType(source, R.id.fastscroller, "field 'fastScroller'", RecyclerViewFastScroller.class);
    target.contactsListView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'contactsListView'", RecyclerView.class);
    // findRequiredView checks only that the view is present, not its class, so fav_divider may be
    // any kind of view.
    target.fav_divider = Utils.findRequiredView(source, R.id.fav_divider, "field 'fav_divider'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MultiContactView_ target = this.target;
    // A second call throws here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding no longer holds the target; the local copy is used
    // for the nulling below.
    this.target = null;

    target.noResults = null;
    target.selectortabs = null;
    target.noContacts = null;
    target.noVoopeeContacts = null;
    target.noContactPermission = null;
    target.goSettingsBtn = null;
    target.allContactsBtn = null;
    target.voopeeContactsBtn = null;
    target.btnAddContact = null;
    target.recyclerContainer = null;
    target.btnAddVoopeeContact = null;
    target.btn_fb = null;
    target.btn_twitter = null;
    target.fastScroller = null;
    target.contactsListView = null;
    target.fav_divider = null;
  }
}
