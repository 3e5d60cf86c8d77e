package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SCMV.R;

/**
 * Shows region names, in the order of the list given, and reuses recycled rows through an ACViewHolder
 * kept in the row's tag. Rows always use default_list_row_black_text.
 */
public class ACRegionsAdapter extends ArrayAdapter<ACRegion> {

	private ArrayList<ACRegion> regions;

	private Context context;

	LayoutInflater layoutInflater;

	public ACRegionsAdapter(Context tmpContext, ArrayList<ACRegion> regions) {
		super(tmpContext, R.layout.default_list_row_black_text, regions);
		this.regions = regions;
		context = getContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ACViewHolder holder;

		// Inflates only when no recycled row is given; the layout must contain region_list_row_title.
		if (convertView == null) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.default_list_row_black_text, null);

			holder = new ACViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.region_list_row_title);
			convertView.setTag(holder);
		} else {
			holder = (ACViewHolder) convertView.getTag();
		}

		// The list passed to the constructor, the same one the ArrayAdapter counts.
		ACRegion item = regions.get(position);
		if (item != null) {
			holder.title.setText(item.getName());
		}
		return convertView;
	}

	/**
	 * Appends the regions and refreshes the list. The same list as the adapter's is only refreshed,
	 * as adding a list to itself would double every row.
	 */
	public void addRegions(ArrayList<ACRegion> tmpRegions) {
		if (tmpRegions != regions) {
			regions.addAll(tmpRegions);
		}
		notifyDataSetChanged();
	}
}
