/*
 * Starts forwarding a message's text when its forward control is clicked, acting only for a
 * non-empty body, an existing peopleManager and an adapter that is not busy. It posts a sticky
 * FORWARD_MESSAGE event, so a subscriber that registers afterwards still receives it, then clears
 * lastAddress and empties the people filter.
 */
package ph.privivex.nce.messages.adapters

import android.view.View

import ph.privivex.nce.HalfPriceAndroidClientActivity
import ph.privivex.nce.events.GeneralEvent
import ph.privivex.nce.messages.Message

internal class MessageForwardClickListener(private val adapter: ThreadRecyclerAdapter, private val message: Message) : View.OnClickListener {

    override fun onClick(v: View) {
        if (message.body != null && !message.body.equals("") && HalfPriceAndroidClientActivity.getInstance().peopleManager != null) {
            if (!adapter.isBusy) {
                adapter.eventBus.postSticky(GeneralEvent(GeneralEvent.FORWARD_MESSAGE, message.body, 3))
                HalfPriceAndroidClientActivity.getInstance().lastAddress = null
                HalfPriceAndroidClientActivity.getInstance().peopleManager.setFilter("")
            }
        }
    }
}
