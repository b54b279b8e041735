/*
 * Shows a fixed-size dialog of sticker pages in a view pager with a tab strip: search at index 0,
 * recent at index 1, the sticker groups from the presenter after them, and the user's own stickers
 * always last. The three fixed pages are added in onViewCreated, but the adapter is only attached
 * in addStickerGroups, after observeStickers delivers the groups. Until then the toolbar menu is
 * not built and onResume does nothing. The toolbar menu is rebuilt by calling onCreateOptionsMenu
 * directly after each page change and mode switch. The title group's visibility marks the mode:
 * visible is normal browsing, gone is selection mode for deleting own stickers.
 */
package ph.privivex.nce.messages.stickers.stickers

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import butterknife.BindView
import butterknife.OnClick

import com.cocosw.bottomsheet.BottomSheet

import ehorizon.com.data.database.entity.local.StickersGroupEntity
import ehorizon.ph.base.presentation.BaseFragmentDialog
import ehorizon.ph.base.presentation.BasePresenterFactory
import ehorizon.ph.base.presentation.BaseRouter

import ph.privivex.nce.HalfPriceAndroidClientActivity
import ph.privivex.nce.R
import ph.privivex.nce.Utils
import ph.privivex.nce.VoopeeApplication
import ph.privivex.nce.customviews.BadgeTabLayout
import ph.privivex.nce.customviews.NonSwipeableViewPager
import ph.privivex.nce.database.MyStickerTable
import ph.privivex.nce.database.RecentEmoticonsTable
import ph.privivex.nce.managers.SnackBarManager
import ph.privivex.nce.messages.NCEImageSearchView
import ph.privivex.nce.messages.stickers.stickers.adapter.StickerPagerAdapter
import ph.privivex.nce.messages.stickers.stickers.page.DynamicStickerFragment
import ph.privivex.nce.messages.stickers.stickers.page.MyStickerFragment
import ph.privivex.nce.messages.stickers.stickers.page.RecentStickerFragment
import ph.privivex.nce.messages.stickers.stickers.page.StickerSearch.StickerSearchFragment
import ph.privivex.nce.moods.view.activity.MoodsPostActivity
import ph.privivex.nce.utils.Common
import ph.privivex.nce.utils.PermissionUtils

class StickerDialog : BaseFragmentDialog(), ViewPager.OnPageChangeListener, android.support.v7.widget.SearchView.OnQueryTextListener {
    override fun createRouter(): BaseRouter {
        return StickerRouter.StickerRouterImpl()
    }

    companion object {

        @JvmStatic
        fun newInstance(): StickerDialog {
            return StickerDialog()
        }
    }

    @JvmField
    @BindView(R.id.tab_sticker)
    var tab_sticker: BadgeTabLayout? = null

    @JvmField
    @BindView(R.id.lblTitle)
    var lblTitle: AppCompatTextView? = null

    @JvmField
    @BindView(R.id.lblSubTitle)
    var lblSubTitle: AppCompatTextView? = null

    @BindView(R.id.toolbar)
    lateinit var toolbar: Toolbar

    @BindView(R.id.viewPager)
    lateinit var viewPager: NonSwipeableViewPager

    @JvmField
    @BindView(R.id.titleView)
    var titleView: ConstraintLayout? = null

    @JvmField
    @BindView(R.id.title)
    var title: Group? = null

    /**
     * Filled in onViewCreated; its page order decides every index check here: 0 is search, 1 is
     * recent, count - 1 is the own-sticker page.
     */
    lateinit var pagerAdapter: StickerPagerAdapter
    /**
     * Only when this is set does selecting a group page clear its new-sticker count and badge.
     */
    var callBack: StickerCallBack? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Kept so the bottom sheet choices can enable or disable the add item.
     */
    var addMenuItem: MenuItem? = null
    /**
     * Its icon and enabled state follow the selection count in updateSelectionTitle.
     */
    private var deleteMenuItem: MenuItem? = null

    fun isDialogShowing(): Boolean {
        // False both before a dialog exists and while it is hidden.
        return dialog != null && dialog!!.isShowing
    }

    override fun createPresenterFactory(): BasePresenterFactory<StickerPresenter> {
        return StickerPresenterFactory(context)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog

        if (dialog != null && dialog.window != null) {
            // Sizes the window to 342dp high and the screen width minus 40dp, so 20dp of margin is
            // left on each side when centred. For example, a 1080px-wide screen at density 3 gives
            // 1080 - 120 = 960px.
            val config = dialog.window!!.attributes
            config.height = Utils.dpToPx(342)
            config.width = VoopeeApplication.getAppContext().resources.displayMetrics.widthPixels - Utils.dpToPx(40)
            config.dimAmount = 0.3f
            dialog.window!!.attributes = config
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            // Touches outside do not close the dialog, but back still cancels it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(true)
        }


    }

    /**
     * Starts true and is set false by onPause and when the add sheet opens. While false,
     * observeStickers neither loads nor observes.
     */
    private var resumed = true
    override fun onResume() {
        super.onResume()
        if (isViewReady()) {
            if (viewPager.adapter != null) {
                // Reloads the own-sticker page when returning to it, for example after the media
                // chooser or image search has added a sticker.
                if (viewPager.currentItem == pagerAdapter.count - 1) {
                    val myStickerFragment = pagerAdapter.getItem(viewPager.currentItem) as MyStickerFragment
                    myStickerFragment.loadStickers()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        resumed = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so the framework delivers onCreateOptionsMenu and onOptionsItemSelected to this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The style must be set before the base class builds the view.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, Common.getDialogTheme())
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Title removal is requested before the window's content is set.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setNavigationIcon(R.drawable.btn_back_arrow_white)
        toolbar.hideOverflowMenu()
        // Menu items live on the toolbar, so the toolbar gets its own click listener as well as
        // the fragment's options menu.
        toolbar.setOnMenuItemClickListener(ToolbarMenuItemClickListener(this))
        pagerAdapter = StickerPagerAdapter(childFragmentManager)
        // Each fixed page is given order 0, so it never shows a badge and never triggers the
        // new-count clearing in onPageSelected.
        pagerAdapter.addPageItem(StickerPagerAdapter.StickerPageItemEntity(R.drawable.ico_sticker_search, getString(R.string.stickers_), StickerSearchFragment(), 0))
        pagerAdapter.addPageItem(StickerPagerAdapter.StickerPageItemEntity(R.drawable.ico_sticker_recent, getString(R.string.recent_), RecentStickerFragment(), 0))
        pagerAdapter.addPageItem(StickerPagerAdapter.StickerPageItemEntity(R.drawable.ico_sticker_my, getString(R.string.my_), MyStickerFragment(), 0))
        // Page titles come from the adapter through setupWithViewPager, and setupTabs later
        // replaces each tab's view with a custom one.
        tab_sticker!!.setupWithViewPager(viewPager, true)
    }

    /**
     * Unused in the shown code.
     */
    private val TAG = StickerDialog::class.java.simpleName

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        retainInstance = false


    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Skipped until addStickerGroups has attached the adapter, because the visibility rules
        // read the current page and the adapter count.
        if (viewPager.adapter != null) {
            // The toolbar menu is cleared and inflated again on every call, so none of its items
            // carry state from an earlier call.
            toolbar.menu.clear()
            toolbar.inflateMenu(R.menu.menu_sticker)

            val menuItem = toolbar.menu as Menu?
            menuItem!!.findItem(R.id.search).isVisible = viewPager.currentItem == 0
            menuItem!!.findItem(R.id.deleteRecent).isVisible = viewPager.currentItem == 1
            // Add is shown only on the last page and only outside selection mode. Delete-selected
            // is shown only in selection mode.
            addMenuItem = menuItem.findItem(R.id.addSticker).setVisible(viewPager.currentItem == (pagerAdapter.count - 1) && title!!.visibility == View.VISIBLE)
            deleteMenuItem = menuItem.findItem(R.id.deleteSelected).setVisible(title!!.visibility == View.GONE)


            menuItem.findItem(R.id.li).isVisible = false
            menuItem.findItem(R.id.cameraMode).isVisible = false

            if (viewPager.currentItem == 0) {
                val searchView: android.support.v7.widget.SearchView?

                val searchItem = toolbar.menu.findItem(R.id.search)

                searchView = searchItem.actionView as android.support.v7.widget.SearchView?

                if (searchView != null) {
                    //Layout
                    searchView.queryHint = getString(R.string.search_sticker)
                    // The search field is kept expanded and unfocused, so the keyboard does not
                    // open when the search page appears.
                    searchView.setIconifiedByDefault(false)
                    searchView.clearFocus()
                    searchView.isFocusable = false
                    searchItem.expandActionView()
                    searchView.clearFocus()

                    //ICON
                    val searchIcon = searchView.findViewById<View>(R.id.search_mag_icon) as ImageView
                    (searchIcon.parent as ViewGroup).removeView(searchIcon)

                    //CLOSE
                    val searchCLoseIcon = searchView.findViewById<View>(R.id.search_close_btn) as ImageView
                    val upArrow = ContextCompat.getDrawable(context!!, R.drawable.ico_search_close)
                    // Tints the close button white.
                    upArrow!!.setColorFilter(ContextCompat.getColor(context!!, R.color.white),
                            PorterDuff.Mode.SRC_IN)
                    searchCLoseIcon.setImageDrawable(upArrow)
                    searchView.setPadding(5, 15, 5, 15)
                    // Submitting a query is routed to onQueryTextSubmit.
                    searchView.setOnQueryTextListener(this)
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.addSticker -> {
                // Reading storage must already be allowed before the add sheet is offered.
                // Otherwise the storage permission group is requested, and nothing else happens on
                // this tap.
                if (PermissionUtils.hasPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // At most 36 own stickers are allowed. The count is checked here and checked
                    // again when the send option is chosen.
                    if (MyStickerTable.getStickerCount() >= 36) {
                        SnackBarManager.show(toolbar, R.string.msg_my_sticker_max)
                    } else {
                        // Blocks observeStickers from reloading the groups while the sheet and any
                        // screen it opens are in front.
                        resumed = false
                        val builder = BottomSheet.Builder(activity!!).title(R.string.my_).sheet(R.menu.menu_add_sticker)
                        builder.setOnDismissListener(BottomSheetListener(this))
                        builder.listener(object : MenuItem.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {

                                when (item.itemId) {
                                    R.id.uploadImg -> {
                                        // Each choice sets the add item's enabled state.
                                        addMenuItem!!.setEnabled(true)
                                    }
                                    R.id.sendImg -> {
                                        // The add item stays disabled while the chooser is open.
                                        // It is enabled again only if the limit check fails.
                                        addMenuItem!!.setEnabled(false)
                                        if (MyStickerTable.getStickerCount() >= 36) {
                                            addMenuItem!!.setEnabled(true)
                                            SnackBarManager.show(toolbar, R.string.msg_my_sticker_max)
                                        } else {
                                            // The chooser opens on MoodsPostActivity when that is
                                            // the host. Otherwise it opens on the chat screen if
                                            // its attachment panel is showing, and on the home
                                            // screen, for the compose screen, if not.
                                            if (context is MoodsPostActivity) {
                                                val at = context as MoodsPostActivity

                                                at.openMediaChooser()
                                            } else if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.bottomBar != null
                                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.bottomBar.isShown) {
                                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.openMediaChooser()
                                            } else {
                                                HalfPriceAndroidClientActivity.getInstance().messagesManager.recipientSelection.pickMedia()
                                            }
                                        }
                                    }
                                    R.id.searchOnline -> {
                                        addMenuItem!!.setEnabled(false)
                                        val intent = Intent(context, NCEImageSearchView::class.java)
                                        // The search screen is told which activity called it, by
                                        // class name.
                                        intent.putExtra("calling-activity", context!!.javaClass.simpleName)
                                        context!!.startActivity(intent)
                                        if (context != null) activity!!.overridePendingTransition(0, 0)
                                    }
                                }

                                // Returning false leaves further handling of the chosen item to
                                // the bottom sheet.
                                return false
                            }
                        })
                        builder.show()
                    }
                } else {
                    PermissionUtils.requestMultiplePermissions(
                            activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            resources.getString(R.string.msg_permission_denied_sd_card),
                            888,
                            0,
                            PermissionUtils.PERMISSIONS_STORAGE
                    )
                }
            }
            R.id.deleteRecent -> {
                // Clears the stored recent stickers, then refreshes the recent page if it is the
                // one showing.
                RecentEmoticonsTable.deleteRecentStickers()
                if (viewPager.currentItem == 1) {
                    val fragment = pagerAdapter.getItem(viewPager.currentItem) as RecentStickerFragment
                    fragment.loadStickers()
                }
            }
            R.id.deleteSelected -> {
                // Any earlier progress dialog is dismissed first. Its isShowing is then false, so
                // a new non-cancelable dialog is always shown.
                progressDialog?.dismiss()
                if (progressDialog == null || !progressDialog!!.isShowing) progressDialog = ProgressDialog.show(context, "", "Deleting My Sticker(s)...", true, false)
                if (viewPager.currentItem == pagerAdapter.count - 1) {
                    val fragment = pagerAdapter.getItem(viewPager.currentItem) as MyStickerFragment
                    // Deletion runs on a plain background thread, with this dialog and the page
                    // fragment passed in.
                    Thread(StickerDeleteTask(this, fragment)).start()
                }
            }
        }
        // Falls through to the base handling for every item, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun observeStickers() {
        // Loads the sticker groups and delivers each value of stickersLiveData to
        // addStickerGroups.
        if (resumed) {
            (presenter as StickerPresenter).loadStickers()
            (presenter as StickerPresenter).stickersLiveData.observe(this, Observer { stickers ->
                addStickerGroups(stickers as List<StickersGroupEntity>?)
            })
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageSelected(position: Int) {

        // The "Stickers" label is hidden on the search page and shown on every other page.
        if (position == 0) {
            lblTitle!!.visibility = View.GONE
        } else {
            lblTitle!!.visibility = View.VISIBLE
        }
        lblTitle!!.text = getString(R.string.stickers_)

        // The subtitle is the page item's name, for example the group name of a sticker group
        // page.
        lblSubTitle!!.text = pagerAdapter.getPageItem(position).subTitle
        val pageItem = pagerAdapter.getPageItem(position)
        // Only group pages created with a positive order can have a badge. Viewing one clears its
        // stored new count under the group name, tells the callback, and hides the badge.
        if (pageItem.order > 0) {
            if (callBack != null) {
                (presenter as StickerPresenter).repository.localDataSource.stickersGroupDao.clearNewCount(pageItem.subTitle)
                callBack!!.onStickerGroupViewed()
                updateTabBadge(position, 0)
            }
        }

        // Rebuilds the toolbar menu so item visibility matches the new page.
        onCreateOptionsMenu(toolbar.menu, null)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        (pagerAdapter.getItem(0) as StickerSearchFragment).search(query)
        // Returning false lets the SearchView go on with its default submit handling.
        return false
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        return false
    }

    @OnClick(R.id.btnDismiss)
    fun onClickHome() {
        // In normal mode the button closes the dialog. In selection mode it returns to normal mode
        // instead.
        if (title!!.visibility == View.VISIBLE) this.dismiss() else setTitleMode(false)
    }

    private fun setupTabs() {
        // Each tab gets the custom icon-and-badge layout before its badge is set. updateTabBadge
        // reads views from that layout and needs it there first.
        for (i in 0 until pagerAdapter.count) {
            val order = pagerAdapter.getPageItem(i).order
            tab_sticker!!.getTabAt(i)!!.setCustomView(R.layout.tab_sticker_item)
            updateTabBadge(i, order)
        }
    }

    private fun updateTabBadge(position: Int, order: Int) {
        val tab = tab_sticker!!.getTabAt(position)
        // Requires the custom view set in setupTabs.
        val tabIcon = tab!!.customView!!.findViewById<View>(R.id.imgIcon) as AppCompatImageView
        val tabBadge = tab.customView!!.findViewById<View>(R.id.lblOrder) as AppCompatTextView
        val icon = pagerAdapter.pageItems[position].icon
        tabIcon.setImageDrawable(ContextCompat.getDrawable(context!!, icon))
        // The badge is only shown or hidden here, and order decides which: any order above 0 shows
        // it.
        tabBadge.visibility = if (order > 0) View.VISIBLE else View.GONE
    }

    fun addStickerGroups(stickers: List<StickersGroupEntity>?) {
        StringBuilder("addStickerGroup :: ").append((presenter as StickerPresenter).repository.getStickerGroupKey()).append(" isEMptySticker : ")
                .append((presenter as StickerPresenter).isEmptySticker())
        // When the repository reports no stickers, no group pages are added and only the three
        // fixed pages are attached.
        if (!(presenter as StickerPresenter).isEmptySticker()) {
            for (i in 0..stickers!!.size - 1) {
                val groupEntity = stickers!!.get(i)
                // Groups named "Chai" or "Pigsa" (in any letter case) get their own icons, and all
                // others get the default icon. The group's order becomes the page order that
                // drives its badge.
                val sticker = StickerPagerAdapter.StickerPageItemEntity(
                        if (groupEntity.name.equals("Chai", ignoreCase = true))
                            R.drawable.ico_chai
                        else if (groupEntity.name.equals("Pigsa", ignoreCase = true))
                            R.drawable.ico_pigsa
                        else
                            R.drawable.ico_default,
                        groupEntity.name,
                        DynamicStickerFragment.newInstance(groupEntity.name),
                        groupEntity.order
                )
                // Sticker groups go after the search and recent pages
                pagerAdapter.pageItems.add(i + 2, sticker)
                // Insertion at i + 2 keeps the groups in list order, ahead of the own-sticker
                // page. For example, groups A and B give search, recent, A, B, own stickers.
                pagerAdapter.notifyDataSetChanged()
            }
        }

        viewPager.addOnPageChangeListener(this)
        // Paging is disabled while the adapter is attached, then enabled again.
        viewPager.setPagingEnabled(false)
        viewPager.offscreenPageLimit = 1
        viewPager.adapter = pagerAdapter
        viewPager.setPagingEnabled(true)

        // With 3 to 5 pages the tabs share the width. From 6 pages up they scroll. For example, 2
        // groups give 5 pages and fixed tabs, and 3 groups give 6 pages and scrollable tabs.
        tab_sticker!!.tabMode = if (pagerAdapter.count in 3..5) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE

        setupTabs()
        // The menu can only be built now that the adapter is attached.
        onCreateOptionsMenu(toolbar.menu, null)
    }

    /**
     * Passing true enters selection mode: the title group and tabs are hidden, the navigation icon
     * becomes close, the toolbar shows the select prompt, and paging is turned off. Passing false
     * restores all of these.
     */
    fun setTitleMode(isInitial: Boolean) {
        title!!.visibility = if (isInitial) View.GONE else View.VISIBLE

        val menuIcon = if (isInitial) R.drawable.ico_close else R.drawable.btn_back_arrow_white
        toolbar.setNavigationIcon(menuIcon)
        val title = if (isInitial) VoopeeApplication.getAppContext().getString(R.string.txt_select_sticker) else ""

        toolbar.title = title
        viewPager.setPagingEnabled(!isInitial)

        tab_sticker!!.visibility = if (isInitial) View.GONE else View.VISIBLE

        // On leaving selection mode, any stickers still selected on the own-sticker page are
        // cleared and the page is redrawn.
        if (!isInitial) {
            if (viewPager.currentItem == pagerAdapter.count - 1) {
                val fragment = pagerAdapter.getItem(viewPager.currentItem) as MyStickerFragment
                fragment.adapter.selectedStickers.clear()
                fragment.adapter.notifyDataSetChanged()
            }
        }
        onCreateOptionsMenu(toolbar.menu, null)
    }

    fun updateSelectionTitle() {
        if (viewPager.currentItem == pagerAdapter.count - 1) {
            val fragment = pagerAdapter.getItem(viewPager.currentItem) as MyStickerFragment
            val size = fragment.adapter.selectedStickers.size
            // Both branches format the same string with the selection count.
            toolbar.title = if (size == 0) getString(R.string.title_selection, 0) else getString(R.string.title_selection, size)
            // With nothing selected, the delete item shows the overlay icon and is disabled.
            deleteMenuItem!!.setIcon(if (size > 0) R.drawable.ico_delete else R.drawable.ico_delete_overlay)

            deleteMenuItem!!.setEnabled(if (size > 0) true else false)

        }
    }


    /**
     * Implemented by the host to learn that a group page with new stickers has been viewed.
     */
    interface StickerCallBack {
        fun onStickerGroupViewed()
    }
}
