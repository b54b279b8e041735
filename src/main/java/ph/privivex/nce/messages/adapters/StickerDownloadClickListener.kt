/*
 * Starts a sticker download when clicked, running the repository call on the io scheduler and
 * delivering results on the main thread. Because doOnSubscribe sits below subscribeOn,
 * StickerDownloadSubscribeConsumer runs on the clicking thread, where it can change the holder's
 * views right away.
 */
package ph.privivex.nce.messages.adapters

import android.view.View

import ehorizon.com.data.data.repository.StickerRepository

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class StickerDownloadClickListener(val adapter: ThreadRecyclerAdapter, val holder: ThreadRecyclerAdapter.VHImage, private val stickerId: String, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        StickerRepository.getInstance(holder.itemView.context).downloadSticker(stickerId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(StickerDownloadSubscribeConsumer(this))
                .subscribe(StickerDownloadCompleteAction(this), StickerDownloadErrorConsumer(this))
    }
}
