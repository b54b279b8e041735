/*
 * Handles a failed sticker download by showing a generic error snackbar on the activity's content
 * frame. It also turns the holder's downloading label red and switches its text to the
 * downloading-error message.
 */
package ph.privivex.nce.messages.adapters

import android.support.v4.content.ContextCompat

import io.reactivex.functions.Consumer

import ph.privivex.nce.HalfPriceAndroidClientActivity
import ph.privivex.nce.R
import ph.privivex.nce.managers.SnackBarManager
import ph.privivex.nce.utils.StringUtils

internal class StickerDownloadErrorConsumer internal constructor(private val listener: StickerDownloadClickListener) : Consumer<Throwable> {

    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
        throwable.message
        // The snackbar is anchored on the activity's content frame rather than on the sticker row.
        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(R.string.error))

        listener.holder.tvDownloading.setTextColor(ContextCompat.getColor(listener.holder.itemView.context, R.color.red))
        listener.holder.tvDownloading.setText(listener.adapter.context.getString(R.string.downloading_error))
    }
}
