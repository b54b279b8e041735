/*
 * Binds the country models to list rows. Each row shows the country name and a check mark that is
 * visible only for the selected model. Recycled rows are reused through a ViewHolder stored in the
 * view's tag.
 */
package ph.privivex.nce.more.minimize;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.R;

public class CountriesExceptionAdapter extends BaseAdapter {

    private ArrayList<CountryExceptionModel> countries;

    private LayoutInflater inflater;


    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position is used as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // A row is inflated and its views are looked up only when there is no recycled view. A
            // recycled view reuses its stored holder.
            convertView = inflater.inflate(R.layout.country_dialog_item, null);
            holder.checkMark = (TextView) convertView.findViewById(R.id.check_mark);
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CountryExceptionModel model = countries.get(position);

        // INVISIBLE, rather than GONE, keeps the check mark's space, so the names stay aligned on
        // every row.
        holder.checkMark.setVisibility(model.selected ? View.VISIBLE : View.INVISIBLE);
        holder.countryName.setText(model.name);

        return convertView;
    }

    static class ViewHolder {
        TextView checkMark;
        TextView countryName;
    }
}
