/*
 * Toggles playback of one audio attachment when its button is clicked, and refuses with a snackbar
 * while the call screen is active or a phone-call resume is pending. Before toggling, it may mark
 * the message identified by key as read, depending on group state, the message preview setting and
 * HalfPriceAndroidClientActivity.flagG. A button whose background is the adapter's
 * defaultBackground is treated as idle, and a click starts playback and schedules an
 * AudioLayoutProgressRunnable on adapter.handler. Any other background is treated as playing, and
 * a click stops the shared mediaPlayer. The static defaultValue, pendingCounter and draftSearch on
 * ThreadRecyclerAdapter hold a single playing key and countdown, shared with every other audio
 * row.
 */
package ph.privivex.nce.messages.adapters

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import java.io.File

import ph.privivex.nce.HalfPriceAndroidClientActivity
import ph.privivex.nce.R
import ph.privivex.nce.background.NCEPhoneCallReceiver
import ph.privivex.nce.call.CallScreenActivity
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl
import ph.privivex.nce.managers.SnackBarManager
import ph.privivex.nce.more.settings.NceAppSettings
import ph.privivex.nce.sip.SipManager
import ph.privivex.nce.utils.Common
import ph.privivex.nce.utils.StringUtils

/**
 * layout serves only as the snackbar anchor, and defaultText is what durationView shows again once
 * playback is stopped by a click.
 */
internal class AudioLayoutPlayClickListener(val adapter: ThreadRecyclerAdapter,
                                            private val layout: LinearLayout,
                                            val key: String,
                                            private val button: ImageButton,
                                            private val file: File,
                                            val durationView: TextView,
                                            private val defaultText: String
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (!CallScreenActivity.isActive && !NCEPhoneCallReceiver.resumePending) {
            if (adapter.isGroup()) {
                HalfPriceAndroidClientActivity.getInstance()
                if (NceAppSettings.Notifications.isMessagePreviewOn() && adapter.isGroup()) {
                    if (HalfPriceAndroidClientActivity.flagG) {
                        NCEMessageServiceImpl.getInstance().markAsRead("", key, true)
                    }
                }
            } else if (HalfPriceAndroidClientActivity.flagG) {
                NCEMessageServiceImpl.getInstance().markAsRead("", key, true)
            }
            // This is an identity check, so only the exact Drawable instance held by the adapter
            // counts as idle, while any other background, including deliveredIcon, routes the
            // click to the stop branch.
            if (button.background === adapter.defaultBackground) {
                if (file.exists()) {
                    if (!adapter.selectedIds.contains(key)) {
                        "list :: ${adapter.selectedIds}Click :: $key"
                    }
                    // A message whose key is in selectedIds is never started here, and the click
                    // then has no effect beyond the read marking above.
                    if (!adapter.selectedIds.contains(key)) {
                        // With no key recorded, or this same key recorded, playback starts only if
                        // the player is idle. When another clip's key is recorded, the key is
                        // switched and the list refreshed before this file is started
                        // unconditionally.
                        if (ThreadRecyclerAdapter.defaultValue == "" || ThreadRecyclerAdapter.defaultValue == key) {
                            button.background = adapter.deliveredIcon
                            button.keepScreenOn = true
                            if (!adapter.mediaPlayer.isPlaying) {
                                adapter.startPlayback(file, button)
                            }
                            ThreadRecyclerAdapter.defaultValue = key
                        } else {
                            button.background = adapter.deliveredIcon
                            button.keepScreenOn = true
                            ThreadRecyclerAdapter.defaultValue = key
                            adapter.notifyDataSetChanged()
                            adapter.startPlayback(file, button)
                        }

                        // Removing the old runnable first keeps two tick loops from both
                        // subtracting from the shared pendingCounter.
                        if (adapter.handler != null) {
                            adapter.handler.removeCallbacks(adapter.progressRunnable)
                        }
                        // The duration is in milliseconds. For example, 125000 gives minutes 2 and
                        // seconds 5, while 3725000 gives 62 minutes, which the modulo reduces to
                        // 2.
                        ThreadRecyclerAdapter.pendingCounter = adapter.mediaPlayer.duration
                        val seconds = ThreadRecyclerAdapter.pendingCounter / 1000 % 60
                        val minutes = ThreadRecyclerAdapter.pendingCounter / (1000 * 60) % 60
                        Common.getInstance()
                        val minutesText = Common.formatTwoDigits(minutes)
                        Common.getInstance()
                        ThreadRecyclerAdapter.draftSearch = minutesText + ":" + Common.formatTwoDigits(seconds)
                        durationView.text = ThreadRecyclerAdapter.draftSearch
                        adapter.notifyDataSetChanged()
                        // This must be assigned before posting, because the runnable reposts
                        // whatever adapter.progressRunnable holds, not itself.
                        adapter.progressRunnable = AudioLayoutProgressRunnable(this)
                        if (adapter.handler != null) {
                            adapter.handler.postDelayed(adapter.progressRunnable, 1000)
                        }
                    }
                } else {
                    SnackBarManager.show(layout, StringUtils.getString(R.string.file_not_found))
                }

            } else {
                // This is the stop path, which restores the idle background so the next click on
                // this button starts playback again.
                button.background = adapter.defaultBackground
                button.keepScreenOn = false
                adapter.mediaPlayer.stop()
                // Audio focus is released and the service notified only when both SipManager and
                // its service exist; the player is stopped either way.
                if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                    adapter.audioManager.abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener)
                    SipManager.getInstance().getHalfPriceService().onMediaPlaybackStopped()
                }
                if (adapter.handler != null) {
                    adapter.handler.removeCallbacks(adapter.progressRunnable)
                }
                durationView.text = defaultText
                adapter.notifyDataSetChanged()
                // Clearing the key lets a later click on any row take the first-start branch.
                ThreadRecyclerAdapter.defaultValue = ""
                ThreadRecyclerAdapter.draftSearch = ""
            }
        } else {
            SnackBarManager.show(layout, StringUtils.getString(R.string.cant_play_call_active))
            CallScreenActivity.isActive
        }
    }
}
