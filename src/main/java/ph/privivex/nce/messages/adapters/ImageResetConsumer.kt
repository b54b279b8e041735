/*
 * Puts the download drawable back on the bound ImageView each time the stream it subscribes to
 * emits, ignoring the emitted value.
 */
package ph.privivex.nce.messages.adapters

import android.widget.ImageView

import io.reactivex.functions.Consumer

import ph.privivex.nce.R

internal class ImageResetConsumer(private val adapter: ThreadRecyclerAdapter, private val view: ImageView) : Consumer<Any> {

    @Throws(Exception::class)
    override fun accept(data: Any) {
        view.setImageResource(R.drawable.download)
    }
}
