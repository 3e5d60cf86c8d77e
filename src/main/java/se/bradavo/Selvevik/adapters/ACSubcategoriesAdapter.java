package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.datasets.ACSubcategory;
import se.bradavo.SCMV.R;

/**
 * Shows subcategory names, in the order of the list given, and reuses recycled rows through an
 * ACViewHolder kept in the row's tag.
 */
public class ACSubcategoriesAdapter extends ArrayAdapter<ACSubcategory> {

	private ArrayList<ACSubcategory> subcategories;

	private int textViewResourceId;

	private Context context;

	LayoutInflater layoutInflater;

	public ACSubcategoriesAdapter(Context tmpContext, int textViewResourceId, ArrayList<ACSubcategory> subcategories) {
		super(tmpContext, textViewResourceId, subcategories);
		this.textViewResourceId = textViewResourceId;
		this.subcategories = subcategories;
		context = getContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ACViewHolder holder;

		// Inflates only when no recycled row is given; the layout must contain region_list_row_title.
		if (convertView == null) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(textViewResourceId, null);

			holder = new ACViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.region_list_row_title);
			convertView.setTag(holder);
		} else {
			holder = (ACViewHolder) convertView.getTag();
		}

		// The list passed to the constructor, the same one the ArrayAdapter counts.
		ACSubcategory item = subcategories.get(position);
		if (item != null) {
			holder.title.setText(item.getName());
		}
		return convertView;
	}
}
