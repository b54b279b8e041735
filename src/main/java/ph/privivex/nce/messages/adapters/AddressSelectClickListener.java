/*
 * Click handler for a thread row's address. A tap posts an ADDRESS_SELECTED event carrying the
 * address on the adapter's shared event bus, then clears the activity's lastAddress and the people
 * manager's filter.
 */
package ph.privivex.nce.messages.adapters;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.events.GeneralEvent;

/**
 * Same as ConversationOpenClickListener. It needs a non-empty address, an existing peopleManager and no
 * selection mode before posting ADDRESS_SELECTED.
 */
class AddressSelectClickListener implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String address;

    AddressSelectClickListener(final ThreadAdapter adapter, final String address) {
        this.adapter = adapter;
        this.address = address;
    }

    @Override
    public void onClick(final View view) {
        // The null test has to come before equals. The peopleManager test also guards the
        // setFilter call below, so a tap made before the manager exists has no effect.
        if (this.address != null && !this.address.equals("") && HalfPriceAndroidClientActivity.getInstance().peopleManager != null && !this.adapter.selectionMode) {
            this.adapter.eventBus.post(new GeneralEvent(GeneralEvent.ADDRESS_SELECTED, this.address, 3));
            // The activity state is reset only after the event is posted, and only when every
            // condition above held.
            HalfPriceAndroidClientActivity.getInstance().lastAddress = null;
            HalfPriceAndroidClientActivity.getInstance().peopleManager.setFilter("");
        }
    }
}
