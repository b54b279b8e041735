/*
 * Connects an image-message row's view holder to the views in its inflated layout and later
 * disconnects them. The constructor looks up each id in the given view, casts it to the expected
 * widget type and stores it in a matching holder field. unbind() reverses this by setting every
 * one of those fields to null. The holder reference is the instance's only state, so construction
 * must come first and unbind() can succeed only once.
 */
package ph.privivex.nce.messages.adapters

import android.support.annotation.CallSuper
import android.support.annotation.UiThread
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import butterknife.Unbinder
import butterknife.internal.Utils
import ph.privivex.commons.ui.widget.InertCheckBox
import ph.privivex.nce.R
import ph.privivex.nce.customviews.RobotoTextView

open class `ThreadRecyclerAdapter$VHImage_ViewBinding` @UiThread constructor(holder: ThreadRecyclerAdapter.VHImage, view: View) : Unbinder {
  /**
   * Non-null from construction until the first unbind(), which uses null here to mark the bindings
   * as already cleared.
   */
  private var holder: ThreadRecyclerAdapter.VHImage? = holder

  /**
   * Inside init, holder is the non-null constructor parameter, not the nullable property, so no
   * null check is needed. Each lookup throws IllegalStateException, with the quoted field
   * description in the message, when the id is missing from view or the view found is not of the
   * given class. A layout lacking any one of these ids therefore fails the whole binding.
   */
  init {
    // pbDownloadProgress and pbDownload (below) come from distinct ids, so the layout must carry
    // two separate progress bars.
    holder.pbDownloadProgress = Utils.findRequiredViewAsType<ProgressBar>(view, R.id.pbDownloadProgress, "field 'pbDownloadProgress'", ProgressBar::class.java)
    holder.tvDownloading = Utils.findRequiredViewAsType<RobotoTextView>(view, R.id.tvDownloading, "field 'tvDownloading'", RobotoTextView::class.java)
    holder.parentRow = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parent_row, "field 'parentRow'", LinearLayout::class.java)
    holder.subParent = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.sub_parent, "field 'subParent'", LinearLayout::class.java)
    holder.parentdate = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parentdate, "field 'parentdate'", LinearLayout::class.java)
    holder.tvDate = Utils.findRequiredViewAsType<TextView>(view, R.id.tvDate, "field 'tvDate'", TextView::class.java)
    holder.tvMessageStatus = Utils.findRequiredViewAsType<TextView>(view, R.id.tvMessageStatus, "field 'tvMessageStatus'", TextView::class.java)
    holder.ivResendIcon = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivResendIcon, "field 'ivResendIcon'", ImageView::class.java)
    holder.cbDelete = Utils.findRequiredViewAsType<InertCheckBox>(view, R.id.cbDelete, "field 'cbDelete'", InertCheckBox::class.java)
    holder.ivImagePreview = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivImagePreview, "field 'ivImagePreview'", ImageView::class.java)
    holder.tvMessage = Utils.findRequiredViewAsType<TextView>(view, R.id.tvMessage, "field 'tvMessage'", TextView::class.java)
    holder.bubbleLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.bubbleLayout, "field 'bubbleLayout'", LinearLayout::class.java)
    holder.messageRowLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.messageRowLayout, "field 'messageRowLayout'", LinearLayout::class.java)
    holder.ivPresence = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivPresence, "field 'ivPresence'", ImageView::class.java)
    // The field name differs from the id: profilePic is filled from R.id.ivAvatar.
    holder.profilePic = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivAvatar, "field 'profilePic'", ImageView::class.java)
    holder.tvName = Utils.findRequiredViewAsType<TextView>(view, R.id.tvName, "field 'tvName'", TextView::class.java)
    holder.llDownload = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.llDownload, "field 'llDownload'", LinearLayout::class.java)
    holder.pbDownload = Utils.findRequiredViewAsType<ProgressBar>(view, R.id.pbDownload, "field 'pbDownload'", ProgressBar::class.java)
    holder.llDownloadProgress = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.llDownloadProgress, "field 'llDownloadProgress'", LinearLayout::class.java)
    holder.ivCancel = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivCancel, "field 'ivCancel'", ImageView::class.java)
    holder.tvTitle = Utils.findRequiredViewAsType<TextView>(view, R.id.tvTitle, "field 'tvTitle'", TextView::class.java)
    holder.tvSubUrl = Utils.findRequiredViewAsType<TextView>(view, R.id.tvSubUrl, "field 'tvSubUrl'", TextView::class.java)
    holder.gifLabel = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.gif_label, "field 'gifLabel'", LinearLayout::class.java)
  }

  @CallSuper
  override fun unbind() {
    // A second call finds the property already null and throws instead of clearing again. The
    // property is cleared before the fields, so every later call fails this way.
    val holder: ThreadRecyclerAdapter.VHImage = this.holder ?: throw IllegalStateException("Bindings already cleared.")
    this.holder = null

    // Every field set in init is set back to null here, which requires each of them to be a
    // nullable var. A field added to init without a matching line here keeps its view after
    // unbinding.
    with(holder) {
      pbDownloadProgress = null
      tvDownloading = null
      parentRow = null
      subParent = null
      parentdate = null
      tvDate = null
      tvMessageStatus = null
      ivResendIcon = null
      cbDelete = null
      ivImagePreview = null
      tvMessage = null
      bubbleLayout = null
      messageRowLayout = null
      ivPresence = null
      profilePic = null
      tvName = null
      llDownload = null
      pbDownload = null
      llDownloadProgress = null
      ivCancel = null
      tvTitle = null
      tvSubUrl = null
      gifLabel = null
    }

  }
}
