/*
 * Wires the video-message row's view holder to its layout, resolving twenty-three ids in the given
 * view and storing each cast widget in a holder field. unbind() undoes the wiring by setting those
 * same fields to null and forgetting the holder, so it must follow construction and can run only
 * once. Several holder fields here are filled from ids whose names do not match the field.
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
import ph.privivex.nce.customviews.OptimizedImageButton
import ph.privivex.nce.customviews.RobotoTextView

open class `ThreadRecyclerAdapter$VHVideo_ViewBinding` @UiThread constructor(holder: ThreadRecyclerAdapter.VHVideo, view: View) : Unbinder {
  /**
   * Set by the constructor and nulled by the first unbind(), which treats null as already cleared.
   */
  private var holder: ThreadRecyclerAdapter.VHVideo? = holder

  /**
   * Each lookup throws IllegalStateException naming its field if the id is absent or the view is
   * of another class. Assignments made before the failing one stay in place.
   */
  init {
    holder.tvDownloading = Utils.findRequiredViewAsType<RobotoTextView>(view, R.id.tvDownloading, "field 'tvDownloading'", RobotoTextView::class.java)
    // pbVideo comes from R.id.pbDownloadProgress, the same id the image row stores as
    // pbDownloadProgress.
    holder.pbVideo = Utils.findRequiredViewAsType<ProgressBar>(view, R.id.pbDownloadProgress, "field 'pbVideo'", ProgressBar::class.java)
    holder.parentRow = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parent_row, "field 'parentRow'", LinearLayout::class.java)
    holder.subParent = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.sub_parent, "field 'subParent'", LinearLayout::class.java)
    holder.parentdate = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parentdate, "field 'parentdate'", LinearLayout::class.java)
    holder.tvDate = Utils.findRequiredViewAsType<TextView>(view, R.id.tvDate, "field 'tvDate'", TextView::class.java)
    holder.tvMessageStatus = Utils.findRequiredViewAsType<TextView>(view, R.id.tvMessageStatus, "field 'tvMessageStatus'", TextView::class.java)
    holder.ivResendIcon = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivResendIcon, "field 'ivResendIcon'", ImageView::class.java)
    holder.cbDelete = Utils.findRequiredViewAsType<InertCheckBox>(view, R.id.cbDelete, "field 'cbDelete'", InertCheckBox::class.java)
    // ivMessagePreview is read from R.id.ivImagePreview, while ivVideoPreview below has an id of
    // its own.
    holder.ivMessagePreview = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivImagePreview, "field 'ivMessagePreview'", ImageView::class.java)
    holder.ivVideoPreview = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivVideoPreview, "field 'ivVideoPreview'", ImageView::class.java)
    holder.ivExpiredStatus = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivExpiredStatus, "field 'ivExpiredStatus'", ImageView::class.java)
    holder.tvVideoInfo = Utils.findRequiredViewAsType<TextView>(view, R.id.tvVideoInfo, "field 'tvVideoInfo'", TextView::class.java)
    holder.videoDownloadLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.video_download_layout, "field 'videoDownloadLayout'", LinearLayout::class.java)
    // Two separate cancel buttons, ib_cancel_progress and ib_cancel_progress_local, are bound to
    // two fields, and both must exist in the layout.
    holder.ibCancelProgress = Utils.findRequiredViewAsType<OptimizedImageButton>(view, R.id.ib_cancel_progress, "field 'ibCancelProgress'", OptimizedImageButton::class.java)
    holder.ibCancelProgressLocal = Utils.findRequiredViewAsType<OptimizedImageButton>(view, R.id.ib_cancel_progress_local, "field 'ibCancelProgressLocal'", OptimizedImageButton::class.java)
    holder.tvMessage = Utils.findRequiredViewAsType<TextView>(view, R.id.tvMessage, "field 'tvMessage'", TextView::class.java)
    holder.bubbleLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.bubbleLayout, "field 'bubbleLayout'", LinearLayout::class.java)
    holder.messageRowLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.messageRowLayout, "field 'messageRowLayout'", LinearLayout::class.java)
    holder.ivPresence = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivPresence, "field 'ivPresence'", ImageView::class.java)
    // profilePic maps to R.id.ivAvatar.
    holder.profilePic = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivAvatar, "field 'profilePic'", ImageView::class.java)
    holder.tvName = Utils.findRequiredViewAsType<TextView>(view, R.id.tvName, "field 'tvName'", TextView::class.java)
    // llProgressDownload reverses the word order of its id, R.id.llDownloadProgress.
    holder.llProgressDownload = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.llDownloadProgress, "field 'llProgressDownload'", LinearLayout::class.java)
  }

  @CallSuper
  override fun unbind() {
    // Null here means an earlier unbind() has run. The property is cleared before any field, so
    // repeat calls always throw.
    val holder: ThreadRecyclerAdapter.VHVideo = this.holder ?: throw IllegalStateException("Bindings already cleared.")
    this.holder = null

    // All twenty-three fields assigned in init are reset here; keep both lists in step when adding
    // a view.
    with(holder) {
      tvDownloading = null
      pbVideo = null
      parentRow = null
      subParent = null
      parentdate = null
      tvDate = null
      tvMessageStatus = null
      ivResendIcon = null
      cbDelete = null
      ivMessagePreview = null
      ivVideoPreview = null
      ivExpiredStatus = null
      tvVideoInfo = null
      videoDownloadLayout = null
      ibCancelProgress = null
      ibCancelProgressLocal = null
      tvMessage = null
      bubbleLayout = null
      messageRowLayout = null
      ivPresence = null
      profilePic = null
      tvName = null
      llProgressDownload = null
    }
  }
}
