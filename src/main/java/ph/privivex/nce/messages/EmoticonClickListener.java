/*
 * Inserts the tapped emoticon into the compose box of an SMSDetailsView. It reads the adapter item
 * at the clicked position and the current selection bounds of the compose text, then posts an
 * EmoticonInsertRunnable to the activity's UI thread to make the edit.
 */
package ph.privivex.nce.messages;

import android.text.Editable;
import android.text.Selection;
import android.view.View;

import it.sephiroth.android.library.widget.AdapterView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;

class EmoticonClickListener implements AdapterView.OnItemClickListener {
    final SMSDetailsView detailsView;

    EmoticonClickListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CharSequence item = (CharSequence) this.detailsView.emoticonAdapter.getItem(position);
        Editable editable = this.detailsView.composeMessage.getText();
        // Start and end can come in either order for a backwards selection; both are passed on
        // unchanged.
        int start = Selection.getSelectionStart(editable);
        int end = Selection.getSelectionEnd(editable);
        long startTime = System.currentTimeMillis();
        // The static flag is set on every click, before the insert is posted.
        SMSDetailsView.hasDraftLoaded = true;
        HalfPriceAndroidClientActivity mActivity = HalfPriceAndroidClientActivity.getInstance();
        mActivity.runOnUiThread(new EmoticonInsertRunnable(this, mActivity, editable, start, end, item));
        new StringBuilder("time for adding emoticon :: ").
                append(System.currentTimeMillis() - startTime).
                append(" | st..en").append(" : ").append(Math.min(start, end)).
                append("/").append(Math.max(start, end));
    }
}
