/*
 * Shows the name of each subarea in one row of the given layout. Recycled rows are reused through
 * a view holder that caches the title TextView.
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
import se.bradavo.SelvevikCore.datasets.ACSubarea;
import se.bradavo.SCMV.R;

/** An ArrayAdapter that shows the name of each subarea in a row */
public class ACSubareasAdapter extends ArrayAdapter<ACSubarea> {
	private ArrayList<ACSubarea> subareas;
	private Context context;
	LayoutInflater layoutInflater;
	private int textViewResourceId;
	
	/**
	 * The list goes to the superclass and is also kept here, so ArrayAdapter's count and the
	 * lookup in getView read the same list.
	 */
	public ACSubareasAdapter(Context tmpContext, int tmpTextViewResourceId, ArrayList<ACSubarea> tmpSubareas) {
	    super(tmpContext, tmpTextViewResourceId, tmpSubareas);

	    textViewResourceId = tmpTextViewResourceId;
	    subareas = tmpSubareas;
	    context = getContext();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ACViewHolder holder = null;
	    // A row is inflated only when there is none to recycle. A recycled row already carries its
	    // holder as its tag.
	    if (convertView == null) {
	    	layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = layoutInflater.inflate(textViewResourceId, null);
	        holder = new ACViewHolder();

	        holder.title = (TextView) convertView.findViewById(R.id.region_list_row_title);
	        convertView.setTag(holder);
	        
	    } else {
	    	holder = (ACViewHolder) convertView.getTag();
	    }
	    
	    ACSubarea subarea = subareas.get(position);
	    // A null entry leaves the recycled row's previous text in place.
	    if (subarea != null) {
	        	holder.title.setText(subarea.getName().toString()); 
	    }
	    return convertView;
	}
}
