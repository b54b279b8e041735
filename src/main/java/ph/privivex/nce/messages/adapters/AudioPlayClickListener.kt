/*
 * Toggles playback of an audio message from its play button, refusing with a snackbar while the
 * call screen is active or a phone-call resume is pending. The read marking depends on group
 * state, the message preview setting and HalfPriceAndroidClientActivity.flagG. The button's
 * background decides the action: the adapter's defaultBackground means start, and anything else
 * means stop. Starting records key in ThreadRecyclerAdapter.defaultValue, shows the full duration
 * and schedules an AudioProgressRunnable every second on adapter.handler. Stopping releases audio
 * focus and clears the shared static state that every audio row in the adapter reads.
 */
package ph.privivex.nce.messages.adapters

import android.view.View
import android.widget.ImageButton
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
 * The button doubles as the snackbar anchor, and defaultText is restored into durationView when a
 * click stops playback.
 */
internal class AudioPlayClickListener(val adapter: ThreadRecyclerAdapter,
                                      private val button: ImageButton,
                                      val key: String,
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
            // This reference comparison matches only the adapter's own defaultBackground instance.
            if (button.background === adapter.defaultBackground) {
                if (file.exists()) {
                    // Keys in selectedIds are never played from here.
                    if (!adapter.selectedIds.contains(key)) {
                        // An empty or matching key starts playback only when the player is idle. A
                        // different recorded key is replaced and the list refreshed before this
                        // file is started unconditionally.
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

                        // Cancelling the previous tick loop stops both loops from decrementing the
                        // one shared pendingCounter.
                        if (adapter.handler != null) {
                            adapter.handler.removeCallbacks(adapter.progressRunnable)
                        }
                        // For a duration of 90000 ms, seconds are 90 % 60 = 30 and minutes are 1,
                        // so the label reads minutes 1, seconds 30.
                        ThreadRecyclerAdapter.pendingCounter = adapter.mediaPlayer.duration
                        val seconds = ThreadRecyclerAdapter.pendingCounter / 1000 % 60
                        val minutes = ThreadRecyclerAdapter.pendingCounter / (1000 * 60) % 60
                        Common.getInstance()
                        val minutesText = Common.formatTwoDigits(minutes)
                        Common.getInstance()
                        ThreadRecyclerAdapter.draftSearch = minutesText + ":" + Common.formatTwoDigits(seconds)
                        durationView.text = ThreadRecyclerAdapter.draftSearch
                        adapter.notifyDataSetChanged()
                        // This is stored before posting, because the runnable reschedules
                        // adapter.progressRunnable rather than itself.
                        adapter.progressRunnable = AudioProgressRunnable(this)
                        if (adapter.handler != null) {
                            adapter.handler.postDelayed(adapter.progressRunnable, 1000)
                        }
                    }
                } else {
                    SnackBarManager.show(button, StringUtils.getString(R.string.file_not_found))
                }

            } else {
                // This is the stop path for a button whose background is not the idle drawable.
                button.background = adapter.defaultBackground
                button.keepScreenOn = false
                adapter.mediaPlayer.stop()
                // Audio focus is abandoned and the service notified only when SipManager and its
                // service both exist.
                if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                    adapter.audioManager.abandonAudioFocus(SipManager.getInstance().getHalfPriceService().audioFocusListener)
                    SipManager.getInstance().getHalfPriceService().onMediaPlaybackStopped()
                }
                if (adapter.handler != null) {
                    adapter.handler.removeCallbacks(adapter.progressRunnable)
                }
                durationView.text = defaultText
                adapter.notifyDataSetChanged()
                // Clearing the shared key and text resets state for whichever row is clicked next.
                ThreadRecyclerAdapter.defaultValue = ""
                ThreadRecyclerAdapter.draftSearch = ""
            }
        } else {
            SnackBarManager.show(button, StringUtils.getString(R.string.cant_play_call_active))
            CallScreenActivity.isActive
        }
    }
}
