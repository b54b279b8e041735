/*
 * Scrolls the message details list so that the last item (itemCount minus one) sits 20 dp,
 * converted to pixels, from the list's start edge.
 */
package ph.privivex.nce.messages.adapters

import ph.privivex.nce.HalfPriceAndroidClientActivity
import ph.privivex.nce.Utils

internal class ScrollToLatestRunnable(private val adapter: ThreadRecyclerAdapter) : Runnable {

    override fun run() {
        HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView
                .layoutManager.scrollToPositionWithOffset(adapter.itemCount - 1, Utils.dpToPx(20))
    }
}
