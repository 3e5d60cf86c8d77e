/*
 * Shows a list of ad information strings as formatted text, one row each. The constructor keeps
 * the caller's list without copying it, and getView reads it by position, so the rows follow
 * whatever the list holds when the list view asks.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SCMV.R;

public class ACAdInfoAdapter extends BaseAdapter {

	LayoutInflater layoutInflater;
	private Context context;
	private ArrayList<String> information;

	/**
	 * The resource argument is not kept; only the context and the list are stored.
	 */
	public ACAdInfoAdapter(Context mainContext, int resource, ArrayList<String> objects) {
		information = objects;
		context = mainContext;
	}

	@Override
	public int getCount() {
		return information.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the string, so callers that need the text must index
		// the list themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		ACViewHolder holder;
		if (rowView == null) {
			layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = layoutInflater.inflate(R.layout.ad_view_info, null);
			holder = new ACViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.sep_list_info_text);
			rowView.setTag(holder);
		} else {
			holder = (ACViewHolder) rowView.getTag();
		}

		// <strong> becomes <b> and each newline becomes <br/>, because Html.fromHtml treats a bare
		// newline as plain whitespace. For example, "Size\n<strong>40</strong>" shows as two lines
		// with 40 in bold. A null entry leaves the text view untouched.
		String informationRow = information.get(position);
		if (informationRow != null) {
			if (informationRow.contains("<strong>")) {
				informationRow = informationRow.replace("<strong>", "<b>");
			}
			if (informationRow.contains("</strong>")) {
				informationRow = informationRow.replace("</strong>", "</b>");
			}
			
			if (informationRow.contains("\n")) {
				informationRow = informationRow.replace("\n", "<br/>");
			}
			holder.title.setText(Html.fromHtml(informationRow));
		}

		return rowView;
	}
}
