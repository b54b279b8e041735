/*
 * Runs on its own thread when started and decides how to resend a message to
 * ThreadRecyclerAdapter.currentAddress. If the contact number contains no letters, or there is no
 * contact number and the address has no semicolon, it deletes the file at deletePath and sends via
 * detailsView.sendMessageWithDefaults. Otherwise it checks the contact's pendingFlag, then
 * groupFlag, and only when neither is zero falls back to delete-and-send.
 */
package ph.privivex.nce.messages.adapters

import ph.privivex.nce.background.NCEDeleteProcedure

internal class DeleteAndSendThread(private val adapter: ThreadRecyclerAdapter, private val deletePath: String, private val address: String, private val isFlagged: Boolean, private val body: String, private val subject: String, private val contactName: String, private val threadKey: String, private val extraData: String) : Thread() {
    override fun run() {
        // For example, the number 5551234 gives true, while a number such as ab12 gives false and
        // moves on to the flag checks.
        val shouldSerialize = if (adapter.detailsView.contactModel != null && adapter.detailsView.contactModel.number != null)
            !adapter.detailsView.contactModel.number.matches((".*[a-zA-Z]+.*").toRegex())
        else
            !ThreadRecyclerAdapter.currentAddress.contains(";")

        if (shouldSerialize) {
            NCEDeleteProcedure.delete(deletePath)
            adapter.detailsView.sendMessageWithDefaults(address, ThreadRecyclerAdapter.currentAddress, isFlagged, body, subject, contactName, threadKey, false, extraData)
        } else if (adapter.detailsView.contactModel != null && adapter.detailsView.contactModel.pendingFlag == 0) {
            // A zero pendingFlag leads to a group status check instead of sending, and nothing is
            // deleted.
            adapter.checkGroupStatus(ThreadRecyclerAdapter.currentAddress)
        } else if (adapter.detailsView.contactModel != null && adapter.detailsView.contactModel.groupFlag == 0) {
            // A zero groupFlag, reached only when pendingFlag is nonzero, creates a room instead.
            adapter.createRoom(ThreadRecyclerAdapter.currentAddress)
        } else {
            // This is reached when there is no contact or both flags are nonzero.
            NCEDeleteProcedure.delete(deletePath)
            adapter.detailsView.sendMessageWithDefaults(address, ThreadRecyclerAdapter.currentAddress, isFlagged, body, subject, contactName, threadKey, false, extraData)
        }
    }

}
