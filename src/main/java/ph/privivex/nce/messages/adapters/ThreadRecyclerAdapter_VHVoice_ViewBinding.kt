/*
 * Couples the voice-message row's view holder to its layout views and releases them later. The
 * constructor resolves eighteen ids inside the given view and assigns each, cast to its widget
 * class, to the holder. unbind() sets those eighteen fields to null and drops its holder
 * reference. That reference is the binding's only state and marks whether it is still live, so
 * unbind() succeeds once.
 */
package ph.privivex.nce.messages.adapters

import android.support.annotation.CallSuper
import android.support.annotation.UiThread
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.Unbinder
import butterknife.internal.Utils
import ph.privivex.commons.ui.widget.InertCheckBox
import ph.privivex.nce.R

open class `ThreadRecyclerAdapter$VHVoice_ViewBinding` @UiThread constructor(holder: ThreadRecyclerAdapter.VHVoice, view: View) : Unbinder {
  /**
   * Non-null until unbind(); null afterwards signals that the fields were already cleared.
   */
  private var holder: ThreadRecyclerAdapter.VHVoice? = holder

  /**
   * The init block uses the non-null constructor parameter. Any id that is missing, or whose view
   * is not of the requested class, aborts construction with an IllegalStateException mentioning
   * the field.
   */
  init {
    holder.parentRow = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parent_row, "field 'parentRow'", LinearLayout::class.java)
    holder.subParent = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.sub_parent, "field 'subParent'", LinearLayout::class.java)
    holder.parentdate = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.parentdate, "field 'parentdate'", LinearLayout::class.java)
    holder.tvDate = Utils.findRequiredViewAsType<TextView>(view, R.id.tvDate, "field 'tvDate'", TextView::class.java)
    holder.tvMessageStatus = Utils.findRequiredViewAsType<TextView>(view, R.id.tvMessageStatus, "field 'tvMessageStatus'", TextView::class.java)
    holder.ivResendIcon = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivResendIcon, "field 'ivResendIcon'", ImageView::class.java)
    holder.cbDelete = Utils.findRequiredViewAsType<InertCheckBox>(view, R.id.cbDelete, "field 'cbDelete'", InertCheckBox::class.java)
    holder.voiceBubbleLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.voiceBubbleLayout, "field 'voiceBubbleLayout'", LinearLayout::class.java)
    holder.playControlLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.play_control_layout, "field 'playControlLayout'", LinearLayout::class.java)
    // ibPlay and ivVoiceOutput are both cast to ImageButton, despite the iv prefix on the second.
    holder.ibPlay = Utils.findRequiredViewAsType<ImageButton>(view, R.id.ibPlay, "field 'ibPlay'", ImageButton::class.java)
    holder.tvDuration = Utils.findRequiredViewAsType<TextView>(view, R.id.tvDuration, "field 'tvDuration'", TextView::class.java)
    holder.ivVoiceOutput = Utils.findRequiredViewAsType<ImageButton>(view, R.id.ivVoiceOutput, "field 'ivVoiceOutput'", ImageButton::class.java)
    holder.bubbleLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.bubbleLayout, "field 'bubbleLayout'", LinearLayout::class.java)
    holder.messageRowLayout = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.messageRowLayout, "field 'messageRowLayout'", LinearLayout::class.java)
    holder.ivPresence = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivPresence, "field 'ivPresence'", ImageView::class.java)
    // profilePic takes the view with id R.id.ivAvatar.
    holder.profilePic = Utils.findRequiredViewAsType<ImageView>(view, R.id.ivAvatar, "field 'profilePic'", ImageView::class.java)
    holder.tvName = Utils.findRequiredViewAsType<TextView>(view, R.id.tvName, "field 'tvName'", TextView::class.java)
    // voiceMail holds the LinearLayout at R.id.ll_voice_mail.
    holder.voiceMail = Utils.findRequiredViewAsType<LinearLayout>(view, R.id.ll_voice_mail, "field 'voiceMail'", LinearLayout::class.java)
  }

  @CallSuper
  override fun unbind() {
    // Called a second time, this throws, because the first call sets the property to null before
    // clearing the fields.
    val holder: ThreadRecyclerAdapter.VHVoice = this.holder ?: throw IllegalStateException("Bindings already cleared.")
    this.holder = null

    // Each field bound in init is reset to null so the holder no longer refers to the row's views.
    with(holder) {
      parentRow = null
      subParent = null
      parentdate = null
      tvDate = null
      tvMessageStatus = null
      ivResendIcon = null
      cbDelete = null
      voiceBubbleLayout = null
      playControlLayout = null
      ibPlay = null
      tvDuration = null
      ivVoiceOutput = null
      bubbleLayout = null
      messageRowLayout = null
      ivPresence = null
      profilePic = null
      tvName = null
      voiceMail = null
    }

  }
}
