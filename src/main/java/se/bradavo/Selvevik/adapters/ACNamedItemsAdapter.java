/*
 * A generic ArrayAdapter for any ACNamedItem list. getView reuses a recycled row or inflates a new
 * one, looks up its title TextView once per inflated row, and writes the item's name into it. This
 * adapter and the ArrayAdapter superclass share the caller's list, so addItems changes what both
 * count. It then calls notifyDataSetChanged so the ListView redraws.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.datasets.ACNamedItem;
import se.bradavo.SCMV.R;

/**
 * Shows the names of regions, cities, categories and the like, in the order of the list given, and
 * reuses recycled rows through an ACViewHolder kept in the row's tag.
 */
public class ACNamedItemsAdapter<T extends ACNamedItem> extends ArrayAdapter<T> {

	private ArrayList<T> items;

	private int textViewResourceId;

	private Context context;

	LayoutInflater layoutInflater;

	public ACNamedItemsAdapter(Context tmpContext, int textViewResourceId, ArrayList<T> items) {
		super(tmpContext, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
		this.items = items;
		context = getContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ACViewHolder holder;

		// Inflates only when no recycled row is given; the layout must contain region_list_row_title.
		if (convertView == null) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means the layout params of the row's XML root are not
			// applied.
			convertView = layoutInflater.inflate(textViewResourceId, null);

			holder = new ACViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.region_list_row_title);
			convertView.setTag(holder);
		} else {
			holder = (ACViewHolder) convertView.getTag();
		}

		// The list passed to the constructor, the same one the ArrayAdapter counts.
		T item = items.get(position);
		// A null entry leaves the title as it was, so a recycled row keeps showing its previous
		// name.
		if (item != null) {
			holder.title.setText(item.getName());
		}
		return convertView;
	}

	/**
	 * Appends the items and refreshes the list. The same list as the adapter's is only refreshed,
	 * as adding a list to itself would double every row.
	 */
	protected void addItems(ArrayList<T> tmpItems) {
		// This compares identity, not equals, so a different list holding the same items is still
		// appended.
		if (tmpItems != items) {
			items.addAll(tmpItems);
		}
		notifyDataSetChanged();
	}
}
