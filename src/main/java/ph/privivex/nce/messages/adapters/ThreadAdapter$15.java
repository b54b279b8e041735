package ph.privivex.nce.messages.adapters;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.events.GeneralEvent;

/**
 * Same as ThreadAdapter$14. It needs a non-empty address, an existing peopleManager and no
 * selection mode before posting ADDRESS_SELECTED.
 */
class ThreadAdapter$15 implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter this$0;
    final /* synthetic */ String val$address;

    ThreadAdapter$15(final ThreadAdapter x0, final String val$address) {
        this.this$0 = x0;
        this.val$address = val$address;
    }

    @Override
    public void onClick(final View view) {
        if (this.val$address != null && !this.val$address.equals("") && HalfPriceAndroidClientActivity.getInstance().peopleManager != null && !this.this$0.selectionMode) {
            // The event is posted before lastAddress and the people filter are reset.
            this.this$0.eventBus.post(new GeneralEvent(GeneralEvent.ADDRESS_SELECTED, this.val$address, 3));
            HalfPriceAndroidClientActivity.getInstance().lastAddress = null;
            HalfPriceAndroidClientActivity.getInstance().peopleManager.setFilter("");
        }
    }
}
