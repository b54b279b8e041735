/*
 * Forwards a click to the adapter's handleMessageClick, passing the message captured when the
 * listener was created.
 */
package ph.privivex.nce.messages.adapters

import android.view.View

import ph.privivex.nce.messages.Message

internal class MessageClickListener(private val adapter: ThreadRecyclerAdapter, private val message: Message) : View.OnClickListener {

    override fun onClick(v: View) {
        adapter.handleMessageClick(message)
    }
}
