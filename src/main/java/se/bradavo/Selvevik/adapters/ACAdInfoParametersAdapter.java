/*
 * Shows an ad's name/value parameters as labelled rows, each with an optional company icon.
 * getView first clears a recycled row and writes the label from the pair's name plus a colon. It
 * fills the value only when a label was written. It sets the icon only on the row whose name
 * equals the ad_view_text_of string, and only when the company flag is "1". Two helpers read the
 * key or the value at an index of a map.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SCMV.R;

public class ACAdInfoParametersAdapter extends BaseAdapter {

	LayoutInflater layoutInflater;
	private ArrayList<BasicNameValuePair> information;
	private Context context;
	private String companyAd;

	/**
	 * The company flag stays a string, and only "1" counts; null means no icon.
	 */
	public ACAdInfoParametersAdapter(Context mainContext, int resource, ArrayList<BasicNameValuePair> objects, String isCompanyAd) {
		information = objects;
		context = mainContext;
		companyAd = isCompanyAd;
	}

	@Override
	public int getCount() {
		return information.size();
	}

	@Override
	public Object getItem(int position) {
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
			rowView = layoutInflater.inflate(R.layout.ad_view_info_parameters, null);
			holder = new ACViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.ad_view_info_label);
			holder.value = (TextView) rowView.findViewById(R.id.ad_view_info_value);
			holder.adTypeIcon = (ImageView) rowView.findViewById(R.id.ad_view_info_type_image);
			rowView.setTag(holder);
		} else {
			holder = (ACViewHolder) rowView.getTag();
		}
		// A recycled row starts empty, so no title, value or company icon of its last row stays.
		holder.title.setText("");
		holder.value.setText("");
		holder.adTypeIcon.setImageDrawable(null);

		if (information != null) {
			String informationRow = information.get(position).getName();
			if (informationRow != null) {
				// Adding ":" turns the Spanned from Html.fromHtml into a plain String, so entities
				// are decoded but styling is dropped; for example, "Pris" becomes "Pris:".
				holder.title.setText(Html.fromHtml(informationRow) + ":");
			}

			// The label was cleared above, so it is non-empty only when the name was non-null; a
			// pair with a null name therefore shows no value either.
			if (holder.title.getText().toString().length() > 0) {
				String valueRow = information.get(position).getValue();
				if (valueRow != null) {
					holder.value.setText(Html.fromHtml(valueRow));

					// set Selvevik Company icon if it is Company ad
					if (context.getString(R.string.ad_view_text_of).equals(informationRow)) {
						if (companyAd != null && companyAd.equals("1")) {
							holder.adTypeIcon.setImageResource(R.drawable.new_ads_list_company_icon);
						}
					}
				}
			}
		}

		return rowView;
	}

	/**
	 * Counts index down while walking the map's iteration order, which for a HashMap is not
	 * insertion order. Index 2 on a three-entry map gives the third key; a negative index, or one
	 * at or past the size, gives null.
	 */
	public static String getKeyFromHashMapAt(Map<String, String> map, int index) {
		String keyAtIndex = null;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (index == 0) {
				keyAtIndex = entry.getKey();
				break;
			}
			index--;
		}
		return keyAtIndex;

	}
	
	/**
	 * Same walk as getKeyFromHashMapAt, but it returns the entry's value instead of its key.
	 */
	public String getValueFromHashMapAt(Map<String, String> map, int index) {
		String valueAtIndex = null;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (index == 0) {
				valueAtIndex = entry.getValue();
				break;
			}
			index--;
		}
		return valueAtIndex;

	}
}
