/*
 * Searches stickers and shows the matches in a three-column grid with a progress bar and an empty
 * view. search() hides the grid, shows the progress bar and passes the query to the presenter. The
 * presenter answers through showResults or showEmptyState, and each of these hides the progress
 * bar again. Tapping a result asks the presenter to load that sticker by its code. sendSticker and
 * isEnabled use the presenter's searchInstance.
 */
package ph.privivex.nce.messages.stickers.stickers.page.StickerSearch

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar

import butterknife.BindView

import com.aipaygo.gba.base.presentation.BaseLifeCycleFragment

import ehorizon.com.data.database.entity.response.StickerSearchEntity
import ehorizon.ph.base.presentation.BasePresenterFactory
import ehorizon.ph.base.presentation.BaseRouter
import ehorizon.ph.base.utils.SpaceItemsDecoration

import ph.privivex.nce.HalfPriceAndroidClientActivity
import ph.privivex.nce.R
import ph.privivex.nce.client.model.Room
import ph.privivex.nce.managers.SnackBarManager
import ph.privivex.nce.messages.stickers.stickers.StickerDialog
import ph.privivex.nce.messages.stickers.stickers.adapter.StickerSearchItemRecyclerViewAdapter
import ph.privivex.nce.messages.stickers.stickers.listener.OnItemClickListener
import ph.privivex.nce.messages.stickers.stickers.widget.EmptyView
import ph.privivex.nce.moods.view.activity.MoodsPostActivity

class StickerSearchFragment : BaseLifeCycleFragment<StickerSearchPresenter>(), OnItemClickListener<StickerSearchEntity>, StickerSearchView {

    @BindView(R.id.rvStickers)
    lateinit var rvStickers: RecyclerView
    @BindView(R.id.emptyView)
    lateinit var mEmptyView: EmptyView
    @BindView(R.id.progressBar)
    lateinit var mProgressBar: ProgressBar

    private var adapter: StickerSearchItemRecyclerViewAdapter? = null

    override fun onStickerClick(ptk: Any?) {
        // The cast throws if the adapter passes anything other than a StickerSearchEntity.
        val mStickers: StickerSearchEntity = ptk as StickerSearchEntity
        (presenter as StickerSearchPresenter).load(context!!, mStickers.code)
    }

    override fun createRouter(): BaseRouter {
        return StickerSearchRouter.StickerSearchRouterImpl()
    }

    override fun createPresenterFactory(): BasePresenterFactory<StickerSearchPresenter> {
        return StickerSearchPresenterFactory()
    }

    /**
     * Nothing to reload; results change only when search is called.
     */
    override fun reload() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the prompt shown before any search has run.
        mEmptyView.setMessage(R.string.lbStickerSearch)
        val gridLayoutManager = GridLayoutManager(context, 3)
        rvStickers.addItemDecoration(SpaceItemsDecoration())
        rvStickers.layoutManager = gridLayoutManager
        adapter = StickerSearchItemRecyclerViewAdapter(this)
        rvStickers.adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The fragment is retained, so on a configuration change the fragment instance and its
        // presenter survive.
        retainInstance = true
    }

    override fun dismissDialog() {
        (parentFragment as StickerDialog).dismiss()
    }

    override fun showMessage(message: Int) {
        val contentView = when (context) {
            is MoodsPostActivity -> MoodsPostActivity.getInstance().parent
            else -> HalfPriceAndroidClientActivity.getInstance().contentFrame
        }
        SnackBarManager.show(contentView, message)
    }

    /**
     * Replaces the adapter's items with the new list; a null list throws at addAll.
     */
    override fun showResults(list: MutableList<StickerSearchEntity>?) {
        // Show Stickers on the list
        adapter?.run {
            this.items.clear()
            notifyDataSetChanged()
            this.items.addAll(list!!)
            this.notifyItemRangeChanged(itemCount, list!!.size)

            rvStickers.visibility = View.VISIBLE
            mProgressBar.visibility = View.GONE
            // With 0 results the grid stays visible but empty and the empty view shows; with 5
            // results the empty view is hidden.
            mEmptyView.visibility = if (list!!.size == 0) View.VISIBLE else View.GONE
        }
    }

    override fun showEmptyState() {
        // The image and message set here stay in place, because showResults only toggles the empty
        // view's visibility.
        mEmptyView.setImage(R.drawable.ic_search)
        mEmptyView.setMessage(R.string.msgStickerSearchYieldNoResult)

        mProgressBar.visibility = View.GONE
        mEmptyView.visibility = View.VISIBLE
    }

    fun search(query: String?) {
        // A search issued before the view is ready is dropped without running; a null query throws
        // at query!!.
        if (isViewReady()) {
            // INVISIBLE keeps the grid's layout space while the progress bar shows.
            rvStickers.visibility = View.INVISIBLE
            mEmptyView.visibility = View.GONE
            mProgressBar.visibility = View.VISIBLE
            (presenter as StickerSearchPresenter).search(query!!)
        }
    }

    fun sendSticker(mRoom: Room?, code: String, file: String) {
        (presenter as StickerSearchPresenter).searchInstance.sendSticker(mRoom, code, false, file)
    }

    fun isEnabled(): Boolean {
        return (presenter as StickerSearchPresenter).searchInstance.sending
    }

}
