/*
 * Binds a RecyclerView of PermissionItem rows, putting each item's title and subtitle in two text
 * views. Rows come from the public items list, which callers assign; while it is null or empty the
 * list shows no rows.
 */
package ph.privivex.nce.signup.permission_dialog;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ph.privivex.nce.R;

public class PermissionDialogAdapter extends RecyclerView.Adapter {

    /**
     * Callers set this directly and must notify the adapter after changing it.
     */
    public List<PermissionItem> items;

    public PermissionDialogAdapter() {
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a dialogHolder.
        dialogHolder dialogHolder = (PermissionDialogAdapter.dialogHolder) holder;
        PermissionItem item = items.get(position);
        dialogHolder.titleView.setText(item.title);
        dialogHolder.subtitleView.setText(item.subtitle);
        new StringBuilder("item  : ").append(item.title);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(2131427661, parent, false);
        return new dialogHolder(view);
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both give a count of 0.
        return (items != null && items.size() > 0) ? items.size() : 0 ;
    }

    class dialogHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;

        public dialogHolder(View itemView) {
            super(itemView);
            // Views are looked up once per holder rather than on every bind.
            titleView = (TextView) itemView.findViewById(R.id.titleTv);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitleTv);
        }
    }
}
