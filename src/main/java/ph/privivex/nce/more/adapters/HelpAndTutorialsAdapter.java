/*
 * Shows a fixed help list built from three resource arrays. The titles array sets the row count,
 * and the subtitles and icons arrays are indexed by the same position. Each row reuses the
 * standard row layout with its switch and chevron hidden.
 */
package ph.privivex.nce.more.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ph.privivex.nce.R;
import ph.privivex.nce.utils.Common;

public class HelpAndTutorialsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    public String[] titles;
    public String[] subtitles;
    private TypedArray icons;

    /**
     * Caches the row's views in its tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        SwitchCompat toggle;
        ImageView icon;
        ImageView chevron;
        TextView titleView;
        TextView subtitleView;
    }

    public HelpAndTutorialsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        Resources r = context.getResources();
        titles = r.getStringArray(R.array.help_titles);
        subtitles = r.getStringArray(R.array.help_subtitles);
        // The typed array is kept for the adapter's lifetime, because getView reads icon ids from
        // it by position.
        icons = r.obtainTypedArray(R.array.help_icons);
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is simply the position. The row content comes from the arrays.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.standard_row, parent, false);
            // Before Lollipop, an explicit background resource is set on new rows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Common.getInstance();
                rowView.setBackgroundResource(Common.getRowBackgroundResource());
            }
            viewHolder = new ViewHolder();
            viewHolder.chevron = (ImageView) rowView.findViewById(R.id.chevron);
            viewHolder.icon = (ImageView) rowView.findViewById(R.id.standard_row_img_left);
            viewHolder.titleView = (TextView) rowView.findViewById(R.id.title1);
            viewHolder.subtitleView = (TextView) rowView.findViewById(R.id.title2);
            viewHolder.toggle = (SwitchCompat) rowView.findViewById(R.id.standard_row_switch);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Recycled rows are reset on each bind, and the switch and chevron are hidden.
        viewHolder.toggle.setVisibility(View.GONE);
        viewHolder.chevron.setVisibility(View.GONE);
        viewHolder.toggle.setVisibility(View.GONE);
        // getResourceId returns 0 when the entry is not a resource. In that case setImageResource
        // leaves the icon empty.
        viewHolder.icon.setImageResource(icons.getResourceId(position, 0));
        viewHolder.titleView.setText(titles[position]);
        viewHolder.subtitleView.setText(subtitles[position]);
        return rowView;
    }
}
