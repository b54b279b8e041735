/*
 * On a click, passes the current static enabled flag to setLoading and only then inverts it, so
 * true yields setLoading(true) and leaves enabled false. It does nothing while Common reports
 * locked.
 */
package ph.privivex.nce.messages.adapters

import android.view.View

import ph.privivex.nce.utils.Common

internal class LoadingToggleClickListener(private val adapter: ThreadRecyclerAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        if (!Common.getInstance().isLocked()) {
            adapter.setLoading(ThreadRecyclerAdapter.enabled)
            ThreadRecyclerAdapter.enabled = !ThreadRecyclerAdapter.enabled
            adapter.notifyDataSetChanged()
        }
    }
}
