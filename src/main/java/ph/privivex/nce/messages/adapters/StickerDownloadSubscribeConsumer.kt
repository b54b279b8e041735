/*
 * Runs when a sticker download is subscribed. It hides both the download controls and the progress
 * row, then shows the tvDownloading label with the sticker download text, so that label is the
 * only visible indicator.
 */
package ph.privivex.nce.messages.adapters

import android.view.View

import io.reactivex.functions.Consumer

import ph.privivex.nce.R

internal class StickerDownloadSubscribeConsumer internal constructor(private val listener: StickerDownloadClickListener) : Consumer<Any> {

    @Throws(Exception::class)
    override fun accept(disposable: Any) {
        listener.holder.llDownload.visibility = View.GONE
        listener.holder.llDownloadProgress.visibility = View.GONE

        listener.holder.tvDownloading.text = listener.adapter.context.getString(R.string.sticker_download)
        listener.holder.tvDownloading.visibility = View.VISIBLE
    }
}
