package ph.privivex.nce.messages.stickers.stickers;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * The sticker dialog's own toolbar menu: its items go to the dialog's onOptionsItemSelected.
 */
class ToolbarMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    private final StickerDialog dialog;

    ToolbarMenuItemClickListener(StickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return dialog.onOptionsItemSelected(item);
    }
}
