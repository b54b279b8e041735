/*
 * CursorAdapter that shows each row's "name" column as a label in the cool bar, sized by the
 * cool_bar_emoticon_size dimension. newView inflates one cool_bar_emoticon layout per row and
 * keeps a ViewHolder in its tag; bindView reuses that holder to set the text. The adapter holds
 * its own cursor reference, which changeCursor keeps equal to the base class's cursor, and getItem
 * reads the name from it.
 */
package ph.privivex.nce.messages.emoticons;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ph.privivex.nce.R;

public class EmoticonsOnCoolBarAdapter extends CursorAdapter {
    private Context context;
    private EditText editText;
    private final LayoutInflater inflater;
    private EmoticonTouchListener touchListener;
    public SparseArray<CharSequence> cachedLabels;
    private Cursor cursor;

    static class ViewHolder {
        TextView label;

        ViewHolder() {
        }
    }

    public EmoticonsOnCoolBarAdapter(Context context, Cursor c, EditText editText, EmoticonTouchListener touchListener) {
        // The false argument turns off the base class's auto-requery.
        super(context, c, false);
        this.context = context;
        this.editText = editText;
        this.touchListener = touchListener;
        this.inflater = LayoutInflater.from(context);
        this.cursor = c;
        this.cachedLabels = new SparseArray<>();
    }

    @Override
    public Object getItem(int position) {
        // Moves the shared cursor; a position outside the rows gives null.
        if (this.cursor.moveToPosition(position)) {
            return this.cursor.getString(this.cursor.getColumnIndex("name"));
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, not the cursor's own row id.
        return 0;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Keeps the local reference on the cursor the base class now uses, so getItem reads the
        // new rows.
        this.cursor = cursor;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on the holder that newView stored in the view's tag.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        CharSequence emoji = cursor.getString(cursor.getColumnIndex("name"));
        SpannableStringBuilder spannableString = new SpannableStringBuilder(emoji);
        // getDimension gives pixels, cut to an int for the absolute size; flag 33 is
        // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        spannableString.setSpan(new AbsoluteSizeSpan((int) this.context.getResources().getDimension(R.dimen.cool_bar_emoticon_size)), 0, emoji.length(), 33);
        new StringBuilder("emoji :: ").append(emoji);
        viewHolder.label.setText(spannableString);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = this.inflater.inflate(R.layout.cool_bar_emoticon, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.label = (TextView) view.findViewById(R.id.cool_bar_emoticon);
        view.setTag(holder);
        return view;
    }
}
