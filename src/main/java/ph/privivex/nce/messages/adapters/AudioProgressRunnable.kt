/*
 * Drives the once-per-second countdown for an AudioPlayClickListener's duration label while the
 * adapter's mediaPlayer plays. A tick subtracts 1000 ms from ThreadRecyclerAdapter.pendingCounter
 * only when the recorded playing key matches the listener's key, then reposts through
 * adapter.handler. The loop continues only while the position is at most duration minus 1000 ms,
 * so it ends one tick before the clip's end. At that point the label returns to the full duration
 * and the shared key and text are cleared.
 */
package ph.privivex.nce.messages.adapters

import ph.privivex.nce.utils.Common

internal class AudioProgressRunnable(private val listener: AudioPlayClickListener) : Runnable {

    override fun run() {
        // For a 5000 ms clip, a tick at position 4200 fails this test and takes the final branch,
        // while the layout variant would keep ticking.
        if (listener.adapter.mediaPlayer != null && listener.adapter.mediaPlayer.isPlaying
                && listener.adapter.mediaPlayer.currentPosition <= listener.adapter.mediaPlayer.duration - 1000) {
            "${ThreadRecyclerAdapter.defaultValue} = ${listener.key}"
            // Rows whose key is not the recorded one leave the counter untouched but keep the loop
            // alive.
            if (ThreadRecyclerAdapter.defaultValue == listener.key) {
                // The remaining time is derived from ticks, not the player's position. For
                // example, 90000 becomes 89000, or 1 minute 29 seconds.
                ThreadRecyclerAdapter.pendingCounter = ThreadRecyclerAdapter.pendingCounter - 1000

                val seconds = ThreadRecyclerAdapter.pendingCounter / 1000 % 60
                val minutes = ThreadRecyclerAdapter.pendingCounter / (1000 * 60) % 60
                Common.getInstance()
                val minutesText = Common.formatTwoDigits(minutes)
                Common.getInstance()
                ThreadRecyclerAdapter.draftSearch = minutesText + ":" + Common.formatTwoDigits(seconds)
                listener.durationView.text = ThreadRecyclerAdapter.draftSearch
                "set textView ${ThreadRecyclerAdapter.draftSearch}"

                listener.adapter.notifyDataSetChanged()
            }

            if (listener.adapter.handler != null) {
                // This reposts the adapter's current runnable, which may belong to a newer click.
                listener.adapter.handler.postDelayed(listener.adapter.progressRunnable, 1000)
            }
        } else {
            if (listener.adapter.handler != null) {
                listener.adapter.handler.removeCallbacks(listener.adapter.progressRunnable)
            }
            val player = listener.adapter.mediaPlayer
            if (player != null) {
                // The full duration is restored, so the label shows the clip's total length after
                // the countdown ends.
                ThreadRecyclerAdapter.pendingCounter = player.duration
            }
            val seconds = ThreadRecyclerAdapter.pendingCounter / 1000 % 60
            val minutes = ThreadRecyclerAdapter.pendingCounter / (1000 * 60) % 60
            Common.getInstance()
            val minutesText = Common.formatTwoDigits(minutes)
            Common.getInstance()
            ThreadRecyclerAdapter.draftSearch = minutesText + ":" + Common.formatTwoDigits(seconds)
            listener.durationView.text = ThreadRecyclerAdapter.draftSearch
            listener.adapter.notifyDataSetChanged()
            // With the key cleared, the next click on any row takes the first-start branch.
            ThreadRecyclerAdapter.defaultValue = ""
            ThreadRecyclerAdapter.draftSearch = ""
        }
    }
}
