/*
 * Binds the contact-share row's view holder to its layout. The constructor resolves fifteen view
 * ids inside the given view and assigns each result, cast to its widget type, to the holder.
 * unbind() later sets those same fields to null. The stored holder reference is the only state and
 * also records whether the bindings are still live, so unbind() works once per instance.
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

open class `ThreadRecyclerAdapter$VHShareContact_ViewBinding` @UiThread constructor(holder: ThreadRecyclerAdapter.VHShareContact, view: View) : Unbinder {
  /**
   * Holds the holder until unbind(); null afterwards means the bindings were already cleared.
   */
  private var holder: ThreadRecyclerAdapter.VHShareContact? = holder

  /**
   * Lookups run in order and stop at the first id that is absent or whose view has another type,
   * throwing an IllegalStateException that names that field. The fields assigned before it stay
   * assigned.
   */
  init {
    holder.parentRow = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parent_row, "field 'parentRow'", LinearLayout::class.java)
    holder.subParent = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.sub_parent, "field 'subParent'", LinearLayout::class.java)
    holder.parentdate = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parentdate, "field 'parentdate'", LinearLayout::class.java)
    holder.tvDate = Utils.findRequiredViewAsType<TextView>(view, R.id.tvDate, "field 'tvDate'", TextView::class.java)
    holder.tvMessageStatus = Utils.findRequiredViewAsType<TextView>(view, R.id.tvMessageStatus, "field 'tvMessageStatus'", TextView::class.java)
    holder.ivResendIcon = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivResendIcon, "field 'ivResendIcon'", ImageView::class.java)
    holder.cbDelete = Utils.findRequiredViewAsType<InertCheckBox>(view, R.id.cbDelete, "field 'cbDelete'", InertCheckBox::class.java)
    // The contact-specific views use snake_case ids, unlike the camelCase ids of the shared row
    // views.
    holder.shareContactLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.share_contact_layout, "field 'shareContactLayout'", LinearLayout::class.java)
    holder.ivContactPhoto = Utils.findRequiredViewAsType<ImageView>(view, R.id.iv_contact_photo, "field 'ivContactPhoto'", ImageView::class.java)
    holder.tvContactName = Utils.findRequiredViewAsType<TextView>(view, R.id.tv_contact_name, "field 'tvContactName'", TextView::class.java)
    holder.bubbleLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.bubbleLayout, "field 'bubbleLayout'", LinearLayout::class.java)
    holder.messageRowLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.messageRowLayout, "field 'messageRowLayout'", LinearLayout::class.java)
    holder.ivPresence = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivPresence, "field 'ivPresence'", ImageView::class.java)
    // profilePic is read from R.id.ivAvatar, not from an id of its own name.
    holder.profilePic = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivAvatar, "field 'profilePic'", ImageView::class.java)
    holder.tvName = Utils.findRequiredViewAsType<TextView>(view, R.id.tvName, "field 'tvName'", TextView::class.java)
  }

  @CallSuper
  override fun unbind() {
    // Throws on a repeated call, because the first call leaves the property null before it clears
    // the fields.
    val holder: ThreadRecyclerAdapter.VHShareContact = this.holder ?: throw IllegalStateException("Bindings already cleared.")
    this.holder = null

    with(holder) {
      parentRow = null
      subParent = null
      parentdate = null
      tvDate = null
      tvMessageStatus = null
      ivResendIcon = null
      cbDelete = null
      shareContactLayout = null
      ivContactPhoto = null
      tvContactName = null
      bubbleLayout = null
      messageRowLayout = null
      ivPresence = null
      profilePic = null
      tvName = null
    }

  }
}
