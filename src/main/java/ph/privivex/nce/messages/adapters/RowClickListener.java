/*
 * Click listener for a message row that stores the adapter, message type and row position. On a
 * tap outside selection mode it only builds a string from the message type.
 */
package ph.privivex.nce.messages.adapters;

import android.view.View;

class RowClickListener implements View.OnClickListener {
    final /* synthetic */ ThreadAdapter adapter;
    final /* synthetic */ String msgType;
    final /* synthetic */ int position;

    RowClickListener(final ThreadAdapter adapter, final String msgType, final int position) {
        this.adapter = adapter;
        this.msgType = msgType;
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        if (!this.adapter.selectionMode) {
            new StringBuilder("msgType :::  ").append(this.msgType);
        }
    }
}
