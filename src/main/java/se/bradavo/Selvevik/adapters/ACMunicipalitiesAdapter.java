/*
 * Shows each municipality in a list as one row, filling a title text view with the municipality's
 * name. The constructor gives the same list to the ArrayAdapter base and keeps its own reference,
 * which getView reads by position. Row views are inflated from the layout id given at
 * construction, and their title view is cached in a holder stored as the view's tag.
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
import se.bradavo.SelvevikCore.datasets.ACMunicipality;
import se.bradavo.SCMV.R;

public class ACMunicipalitiesAdapter extends ArrayAdapter<ACMunicipality> {
	
    private ArrayList<ACMunicipality> municipalities;

    private int textViewResourceId;
    
    LayoutInflater layoutInflater;
    
    private Context context;
    
    public ACMunicipalitiesAdapter(Context tmpContext, int textViewResourceId, ArrayList<ACMunicipality> municipalities) {
            super(tmpContext, textViewResourceId, municipalities);
            this.textViewResourceId = textViewResourceId;
            this.municipalities = municipalities;
            context = getContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View view = convertView;
        ACViewHolder holder;

        // A new row is inflated only when no recycled view is offered; a recycled view is assumed
        // to carry the ACViewHolder tag set here, so findViewById runs once per row view.
        if (view == null) { 
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(this.textViewResourceId, null);
            
            holder = new ACViewHolder();
            holder.title = (TextView)view.findViewById(R.id.region_list_row_title);
            view.setTag(holder);
        } else {
        	holder = (ACViewHolder)view.getTag();
        }
        
        // Get municipality by position
        ACMunicipality municipality = municipalities.get(position);
        if(municipality != null){
        	holder.title.setText(municipality.getName().toString());
        }
        
        return view;
    }
}
