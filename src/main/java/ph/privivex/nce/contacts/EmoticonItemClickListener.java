/*
 * Handles a tap on the emoticon grid. It reads the chosen emoticon and the compose field's current
 * selection, marks the draft as loaded, and hands the insertion to an InsertEmoticonRunnable on
 * the host activity's UI thread. Focus moves to the search field first and back to the compose
 * field last.
 */
package ph.privivex.nce.contacts;

import android.text.Editable;
import android.text.Selection;
import android.view.View;

import it.sephiroth.android.library.widget.AdapterView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.messages.SMSDetailsView;

/**
 * Item click listener for the emoticon picker grid — inserts the selected
 * emoticon into the compose message EditText at the cursor position.
 */
class EmoticonItemClickListener implements AdapterView.OnItemClickListener {
    final MessageRecipientSelectionActivity activity;

    EmoticonItemClickListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.searchField.requestFocus();
        CharSequence text = (CharSequence) activity.emoticonsAdapter.getItem(position);
        Editable editable = activity.composeMessage.getText();
        // Start and end can come in either order after a backward selection; both are passed on as
        // read, and the runnable orders them with min and max.
        int selectionStart = Selection.getSelectionStart(editable);
        int selectionEnd = Selection.getSelectionEnd(editable);
        long time = System.currentTimeMillis();
        SMSDetailsView.hasDraftLoaded = true;
        HalfPriceAndroidClientActivity host =
                HalfPriceAndroidClientActivity.getInstance();
        // runOnUiThread runs the runnable at once when already on the UI thread and otherwise
        // posts it, so the edit may land after this method returns.
        host.runOnUiThread(new InsertEmoticonRunnable(
                this, host, editable, selectionStart, selectionEnd, text));
        StringBuilder timeMsg = new StringBuilder();
        timeMsg.append("time for adding emoticon :: ")
                .append(System.currentTimeMillis() - time)
                .append(" | st..en : ")
                .append(Math.min(selectionStart, selectionEnd))
                .append("/")
                .append(Math.max(selectionStart, selectionEnd));
        activity.composeMessage.requestFocus();
    }
}
