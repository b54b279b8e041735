/*
 * Shows the stickers of one collection in a three-column grid and sends the one the user taps. The
 * collection name comes in through the arguments that newInstance sets, and loadStickers reads it
 * back. The sticker list arrives from the presenter as observed data and is reloaded on every
 * resume and on reload. A tap records the sticker as recent and hands it to the presenter to send.
 * sendSticker and isEnabled reach the presenter's sender template, so the presenter must exist
 * before either is called.
 */
package ph.privivex.nce.messages.stickers.stickers.page

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View

import butterknife.BindView

import com.aipaygo.gba.base.presentation.BaseLifeCycleFragment

import ehorizon.com.data.database.entity.local.StickersEntity
import ehorizon.ph.base.presentation.BasePresenterFactory
import ehorizon.ph.base.presentation.BaseRouter
import ehorizon.ph.base.utils.SpaceItemsDecoration
import ehorizon.ph.base.widget.GridRecyclerView

import ph.privivex.nce.HalfPriceAndroidClientActivity
import ph.privivex.nce.R
import ph.privivex.nce.client.model.Room
import ph.privivex.nce.database.RecentEmoticonsTable
import ph.privivex.nce.managers.SnackBarManager
import ph.privivex.nce.messages.stickers.stickers.StickerDialog
import ph.privivex.nce.messages.stickers.stickers.StickerPresenter
import ph.privivex.nce.messages.stickers.stickers.StickerPresenterFactory
import ph.privivex.nce.messages.stickers.stickers.StickerRouter
import ph.privivex.nce.messages.stickers.stickers.StickerView
import ph.privivex.nce.messages.stickers.stickers.adapter.StickerItemsRecyclerViewAdapter
import ph.privivex.nce.messages.stickers.stickers.listener.OnItemClickListener
import ph.privivex.nce.messages.stickers.stickers.widget.EmptyView
import ph.privivex.nce.moods.view.activity.MoodsPostActivity
import ph.privivex.nce.utils.SmsMmsUtils

class DynamicStickerFragment : BaseLifeCycleFragment<StickerPresenter>(), StickerView, OnItemClickListener<StickersEntity> {

    @BindView(R.id.rvStickers)
    lateinit var rvStickers: GridRecyclerView
    @BindView(R.id.emptyView)
    lateinit var mEmptyView: EmptyView

    private var adapter: StickerItemsRecyclerViewAdapter? = null

    override fun onStickerClick(pt: Any?) {
        // The cast throws ClassCastException if the adapter passes anything other than a
        // StickersEntity.
        val stickers = pt as StickersEntity
        SmsMmsUtils.isCurrentConversationAndMark()
        // Sending Sticker
        RecentEmoticonsTable.addRecentStickerName(stickers.name)
        (presenter as StickerPresenter).startSending(context!!, stickers)
    }

    override fun createRouter(): BaseRouter {
        return StickerRouter.StickerRouterImpl()
    }

    override fun createPresenterFactory(): BasePresenterFactory<StickerPresenter> {
        return StickerPresenterFactory(context)
    }


    override fun reload() {
        loadStickers()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mEmptyView.visibility = View.GONE
        // Three stickers per row.
        val gridLayoutManager = GridLayoutManager(context, 3)
        rvStickers.addItemDecoration(SpaceItemsDecoration())
        rvStickers.layoutManager = gridLayoutManager
        adapter = StickerItemsRecyclerViewAdapter(this)
        rvStickers.adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment is not retained, so a configuration change rebuilds it and onResume loads
        // the stickers again.
        retainInstance = false
    }

    override fun onResume() {
        super.onResume()
        // Loading waits until the base class reports the view is ready, because the observer
        // writes into the adapter set up in onViewCreated.
        if (isViewReady())
            loadStickers()
    }

    /**
     * Works only when this page is nested in a StickerDialog; any other parent makes the cast
     * throw.
     */
    override fun dismissDialog() {
        (parentFragment as StickerDialog).dismiss()
    }

    override fun showMessage(message: Int) {
        // The snackbar is anchored to the mood post screen's parent view when that activity hosts
        // the dialog, and otherwise to the main activity's content frame; both are reached through
        // the activities' getInstance.
        val contentView = when (context) {
            is MoodsPostActivity -> MoodsPostActivity.getInstance().parent
            else -> HalfPriceAndroidClientActivity.getInstance().contentFrame
        }
        SnackBarManager.show(contentView, message)
    }

    fun sendSticker(mRoom: Room?, code: String, file: String) {
        (presenter as StickerPresenter).getSenderTemplate()!!.sendSticker(mRoom, code, false, file)
    }

    fun isEnabled(): Boolean {
        // Reports the sender template's sending flag; a null template throws here.
        return (presenter as StickerPresenter).getSenderTemplate()!!.sending
    }

    private fun loadStickers() {
        // The key must match the one written in newInstance; a fragment built without those
        // arguments throws on arguments!!.
        val emojiXCode: String = arguments!!.getString("EXTRA_GROUP_NAME")
        (presenter as StickerPresenter).loadStickersByCollection(emojiXCode).observe(this, object : Observer<List<StickersEntity>> {
            override fun onChanged(stickersEntities: List<StickersEntity>?) {

                // Show Stickers on the list
                adapter?.run {
                    // Each emission replaces the whole list rather than appending, so a collection
                    // of 12 stickers shows exactly 12 cells after every reload; a null emission
                    // throws at addAll.
                    this.stickers.clear()
                    notifyDataSetChanged()
                    this.stickers.addAll(stickersEntities!!)
                    this.notifyItemRangeChanged(itemCount, stickersEntities!!.size)
                }
            }

        })
    }

    companion object {

        @JvmStatic
        fun newInstance(title: String): DynamicStickerFragment {
            val args = Bundle()
            // Stores the collection title under the key that loadStickers reads back.
            args.putString("EXTRA_GROUP_NAME", title)
            val fragment = DynamicStickerFragment()
            fragment.arguments = args
            return fragment
        }

    }
}
