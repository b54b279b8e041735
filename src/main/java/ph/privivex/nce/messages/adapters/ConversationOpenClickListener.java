/*
 * Click handler for a conversation entry. It acts only when the address is non-empty, the people
 * manager exists and the adapter is not in selection mode. It then posts an address-selected event
 * on the adapter's event bus.
 */
package ph.privivex.nce.messages.adapters;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.events.GeneralEvent;

class ConversationOpenClickListener implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String address;

    ConversationOpenClickListener(final ThreadAdapter adapter, final String address) {
        this.adapter = adapter;
        this.address = address;
    }

    @Override
    public void onClick(final View view) {
        if (this.address != null && !this.address.equals("") && HalfPriceAndroidClientActivity.getInstance().peopleManager != null && !this.adapter.selectionMode) {
            this.adapter.eventBus.post(new GeneralEvent(GeneralEvent.ADDRESS_SELECTED, this.address, 3));
            // Both resets run only after the event has been posted, clearing the activity's last
            // address and its people filter.
            HalfPriceAndroidClientActivity.getInstance().lastAddress = null;
            HalfPriceAndroidClientActivity.getInstance().peopleManager.setFilter("");
        }
    }
}
