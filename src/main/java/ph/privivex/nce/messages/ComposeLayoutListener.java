/*
 * On each layout of the compose field, stores its line count in the details view's reservedHeight,
 * then calls SMSDetailsView.updateComposeLayout with that view.
 */
package ph.privivex.nce.messages;

import android.widget.EditText;

import ph.privivex.nce.customviews.OptimizedEditText;

class ComposeLayoutListener implements OptimizedEditText.OnLayoutListener {
    final SMSDetailsView detailsView;

    ComposeLayoutListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public final void onLayout(EditText view) {
        this.detailsView.reservedHeight = view.getLineCount();
        SMSDetailsView.updateComposeLayout(this.detailsView);
    }
}
