/*
 * Attaches the SMS row's view holder to its layout views and detaches them again. Construction
 * finds fourteen ids within the given view, casts each to its widget class and writes it to the
 * holder. unbind() sets the same fourteen fields to null and drops the holder reference, after
 * which a further unbind() throws.
 */
package ph.privivex.nce.messages.adapters

import android.support.annotation.CallSuper
import android.support.annotation.UiThread
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.Unbinder
import butterknife.internal.Utils
import ph.privivex.commons.ui.widget.InertCheckBox
import ph.privivex.nce.R

open class `ThreadRecyclerAdapter$VHSms_ViewBinding` @UiThread constructor(holder: ThreadRecyclerAdapter.VHSms, view: View) : Unbinder {
  private var holder: ThreadRecyclerAdapter.VHSms? = holder

  /**
   * holder here is the constructor parameter, so the assignments need no null check. A missing id
   * or a mismatched view type stops the binding with an IllegalStateException.
   */
  init {
    holder.parentRow = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parent_row, "field 'parentRow'", LinearLayout::class.java)
    holder.subParent = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.sub_parent, "field 'subParent'", LinearLayout::class.java)
    holder.parentdate = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parentdate, "field 'parentdate'", LinearLayout::class.java)
    holder.tvDate = Utils.findRequiredViewAsType<TextView>(view, R.id.tvDate, "field 'tvDate'", TextView::class.java)
    holder.tvMessageStatus = Utils.findRequiredViewAsType<TextView>(view, R.id.tvMessageStatus, "field 'tvMessageStatus'", TextView::class.java)
    holder.ivResendIcon = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivResendIcon, "field 'ivResendIcon'", ImageView::class.java)
    holder.cbDelete = Utils.findRequiredViewAsType<InertCheckBox>(view, R.id.cbDelete, "field 'cbDelete'", InertCheckBox::class.java)
    holder.tvMessage = Utils.findRequiredViewAsType<TextView>(view, R.id.tvMessage, "field 'tvMessage'", TextView::class.java)
    holder.bubbleLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.bubbleLayout, "field 'bubbleLayout'", LinearLayout::class.java)
    // Unlike the other message rows in this package, this one requires a balanceTransferLayout
    // view, so the SMS row layout must define that id.
    holder.balanceTransferLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.balanceTransferLayout, "field 'balanceTransferLayout'", LinearLayout::class.java)
    holder.messageRowLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.messageRowLayout, "field 'messageRowLayout'", LinearLayout::class.java)
    holder.ivPresence = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivPresence, "field 'ivPresence'", ImageView::class.java)
    // The avatar view (R.id.ivAvatar) is stored as profilePic.
    holder.profilePic = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivAvatar, "field 'profilePic'", ImageView::class.java)
    holder.tvName = Utils.findRequiredViewAsType<TextView>(view, R.id.tvName, "field 'tvName'", TextView::class.java)
  }

  @CallSuper
  override fun unbind() {
    // Fails with IllegalStateException if unbind() already ran, since that run set the property to
    // null.
    val holder: ThreadRecyclerAdapter.VHSms = this.holder ?: throw IllegalStateException("Bindings already cleared.")
    this.holder = null

    // Clearing the fields lets the holder outlive the views without keeping references to them.
    with(holder) {
      parentRow = null
      subParent = null
      parentdate = null
      tvDate = null
      tvMessageStatus = null
      ivResendIcon = null
      cbDelete = null
      tvMessage = null
      bubbleLayout = null
      balanceTransferLayout = null
      messageRowLayout = null
      ivPresence = null
      profilePic = null
      tvName = null
    }

  }
}
