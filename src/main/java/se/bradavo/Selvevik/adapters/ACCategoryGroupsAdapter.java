package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SCMV.R;

/**
 * Shows category group names, in the order of the list given, and reuses recycled rows through an
 * ACViewHolder kept in the row's tag.
 */
public class ACCategoryGroupsAdapter extends ArrayAdapter<ACCategoryGroup> {

	private ArrayList<ACCategoryGroup> categoryGroups;

	private int textViewResourceId;

	private Context context;

	LayoutInflater layoutInflater;

	public ACCategoryGroupsAdapter(Context tmpContext, int textViewResourceId, ArrayList<ACCategoryGroup> categoryGroups) {
		super(tmpContext, textViewResourceId, categoryGroups);
		this.textViewResourceId = textViewResourceId;
		this.categoryGroups = categoryGroups;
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
		ACCategoryGroup item = categoryGroups.get(position);
		if (item != null) {
			holder.title.setText(item.getName());
		}
		return convertView;
	}

	/**
	 * Appends the groups and refreshes the list. ACCategoryGroupsList fills the very list it gave the
	 * constructor and then passes it here; adding a list to itself would double every row, so it is
	 * only refreshed then.
	 */
	public void addCategoryGroups(ArrayList<ACCategoryGroup> tmpCategoryGroups) {
		if (tmpCategoryGroups != categoryGroups) {
			categoryGroups.addAll(tmpCategoryGroups);
		}
		notifyDataSetChanged();
	}
}
