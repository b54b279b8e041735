/*
 * Counts down the remaining playback time on an AudioLayoutPlayClickListener's durationView, once
 * per second, while the adapter's shared mediaPlayer plays. Each tick subtracts 1000 ms from
 * ThreadRecyclerAdapter.pendingCounter, but only when the recorded playing key equals the
 * listener's key, and then reposts itself through adapter.handler. Once the player has stopped, or
 * its position exceeds its duration, the loop ends. The label then shows the full duration again
 * and the shared key and text are cleared.
 */
package ph.privivex.nce.messages.adapters

import ph.privivex.nce.utils.Common

internal class AudioLayoutProgressRunnable(private val listener: AudioLayoutPlayClickListener) : Runnable {

    override fun run() {
        if (listener.adapter.mediaPlayer != null && listener.adapter.mediaPlayer.isPlaying
                && listener.adapter.mediaPlayer.currentPosition <= listener.adapter.mediaPlayer.duration) {
            "${ThreadRecyclerAdapter.defaultValue} = ${listener.key}"
            // When another row's key is recorded, this tick leaves the counter and label alone but
            // still reposts.
            if (ThreadRecyclerAdapter.defaultValue == listener.key) {
                // The countdown comes from tick count, not currentPosition. For example, 125000
                // becomes 124000, shown as minutes 2 and seconds 4.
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
                // This posts adapter.progressRunnable, which a later click may have replaced with
                // a different runnable.
                listener.adapter.handler.postDelayed(listener.adapter.progressRunnable, 1000)
            }
        } else {
            if (listener.adapter.handler != null) {
                listener.adapter.handler.removeCallbacks(listener.adapter.progressRunnable)
            }
            val player = listener.adapter.mediaPlayer
            if (player != null) {
                // The counter is reset to the full length, so a finished or stopped clip shows its
                // total duration.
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
            // Clearing the key means the next click on any audio row starts playback from the
            // first-start branch.
            ThreadRecyclerAdapter.defaultValue = ""
            ThreadRecyclerAdapter.draftSearch = ""
        }
    }
}
