/*
 * Base adapter that places an optional header at position 0, then the extraItems when
 * includeExtras is set, then the data items, and an optional footer last. getItemCount sums these
 * parts, getItemViewType maps a position to a view type, onCreateViewHolder routes each type to a
 * subclass factory, and getItem turns an adapter position back into a data index. The constructor
 * leaves the footer off and the extras unset, so callers or subclasses switch them on through the
 * fields.
 */
package ph.privivex.nce.moods.view.custom;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsContentModel;

public abstract class HFRecyclerView<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public List<T> data;
	protected List<MoodsContentModel> extraItems;
	public boolean hasHeader;
	public boolean hasFooter;
	public boolean includeExtras;

	public HFRecyclerView(List<T> d, boolean header) {
		data = d;
		hasHeader = header;
		hasFooter = false;
	}

	// View types: 0 = header, 1 = item, 2 = footer, 3 = extra item
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inf = LayoutInflater.from(parent.getContext());

		if (viewType == 1) {
			return createItemViewHolder(inf, parent);
		} else if (viewType == 0) {
			return createHeaderViewHolder(inf, parent);
		} else if (viewType == 2) {
			return createFooterViewHolder(inf, parent);
		} else if (viewType == 3) {
			return createExtraViewHolder(parent);
		} else {
			// Any unknown view type gets a header holder.
			return createHeaderViewHolder(inf, parent);
		}
	}


	@Override
	public int getItemCount() {
		// A null data list counts as empty.
		int s = data == null ? 0 : data.size();

		if (hasHeader) s++;
		if (hasFooter) s++;

		if (includeExtras) {
			s = s + (extraItems != null ? extraItems.size() : 0);
		}
		return s;
	}

	@Override
	public int getItemViewType(int position) {
		if (hasHeader && position == 0)
			return 0;

		if (hasFooter && position == getItemCount() - 1)
			return 2;

		if (includeExtras) {
			// Extras take the positions right after the header: with a header and 2 extras,
			// positions 1 and 2 are type 3, and without a header, positions 0 and 1.
			if ((extraItems != null && position <= (hasHeader ? extraItems.size() : extraItems.size() - 1)))
				return 3;
			else
				return 1;
		}

		return 1;
	}

	protected final T getItem(int position) {
		T item = null;

		if(data != null && data.size() > 0) {
			int index = position;
			if (hasHeader) {

				if(includeExtras && extraItems != null && extraItems.size() > 0){
					// With a header and 2 extras, adapter position 3 maps to index 3 - 2 - 1 = 0.
					index = position - extraItems.size() - 1;
				}else{
					index = position - 1;
				}

			}else{
				if(includeExtras && extraItems != null && extraItems.size() > 0){
					index = position - extraItems.size() ;
				}
			}
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("data.size() :: ").append(data.size());
			// An index outside the list falls back to the raw position, unless position equals the
			// list size.
			if ((index >= 0 && index < data.size()) || data.size() == position) {
				item = data.get(index);
			} else {
				item = data.get(position);
			}
		}
		return item;
	}

	protected abstract RecyclerView.ViewHolder createItemViewHolder(LayoutInflater inf, ViewGroup parent);

	protected abstract RecyclerView.ViewHolder createHeaderViewHolder(LayoutInflater inf, ViewGroup parent);

	protected abstract RecyclerView.ViewHolder createFooterViewHolder(LayoutInflater inf, ViewGroup parent);

	protected abstract RecyclerView.ViewHolder createExtraViewHolder(ViewGroup parent);
}
