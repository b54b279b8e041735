/*
 * Fills a grid with one square ImageView per list item, choosing image source and size by the
 * item's runtime type: an Emoticon resource at 40dp, a Sticker resource at 90dp, and anything else
 * read as an image file path at 90dp. The static selectedStickers list is shared by every
 * instance, so a path added to it dims that sticker on every page the next time its cell is drawn.
 */
package ph.privivex.nce.messages.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.Utils;
import ph.privivex.nce.messages.dialogs.CoolBarDialog;
import ph.privivex.nce.messages.emoticons.Emoticon;
import ph.privivex.nce.messages.stickers.Sticker;

/**
 * One page of the CoolBar grid: emoticons, built-in stickers, or the user's stickers (file paths).
 * User stickers picked for deletion are kept in selectedStickers and shown dimmed.
 */
public class CoolBarGridAdapter extends BaseAdapter {

    /** Paths of the user's stickers picked for deletion. */
    public static final List<String> selectedStickers = new ArrayList<>();

    private final Context context;
    private final CoolBarDialog dialog;
    private final String type;
    private final List<Object> items;

    public CoolBarGridAdapter(Context context, CoolBarDialog dialog, String type, List<Object> items) {
        this.context = context;
        this.dialog = dialog;
        this.type = type;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.items = items != null ? items : new ArrayList<Object>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the item's place in the list rather than the
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is already an ImageView; anything else is
        // replaced by a new one.
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        Object item = items.get(position);
        int size;
        if (item instanceof Emoticon) {
            size = Utils.dpToPx(40);
            image.setImageResource(((Emoticon) item).getResId());
            // Alpha is reset because a recycled cell may have been dimmed while it showed a
            // selected user sticker.
            image.setAlpha(1f);
        } else if (item instanceof Sticker) {
            size = Utils.dpToPx(90);
            image.setImageResource(((Sticker) item).getClickableResId());
            image.setAlpha(1f);
        } else {
            size = Utils.dpToPx(90);
            // String.valueOf uses the item's toString, and turns a null item into the text "null".
            String path = String.valueOf(item);
            // BitmapFactory.decodeFile returns null when the file can't be decoded, which leaves
            // the cell blank.
            image.setImageBitmap(BitmapFactory.decodeFile(path));
            // Matching uses exact string equality, so the path must be spelled the same way as the
            // one stored in selectedStickers.
            image.setAlpha(selectedStickers.contains(path) ? 0.4f : 1f);
        }
        // AbsListView.LayoutParams are required because the parent is a grid, which is an
        // AbsListView.
        image.setLayoutParams(new AbsListView.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return image;
    }
}
