/*
 * Lists saved ad watches, one row per ACAdWatchListItem, showing its full title and a highlight
 * image when it reports new ads. The same list is handed to the ArrayAdapter superclass and also
 * kept in ad_watches. As a result, getView and the add and remove methods all work on that one
 * list.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.datasets.ACAdWatchListItem;
import se.bradavo.SCMV.R;

public class ACAdWatchListAdapter extends ArrayAdapter<ACAdWatchListItem> {
	
	private ArrayList<ACAdWatchListItem> ad_watches;
	
	private Context context;
	
	LayoutInflater layoutInflater;
	
	public ACAdWatchListAdapter(Context tmpContext, int textViewResourceId, ArrayList<ACAdWatchListItem> ad_watches) {          
	     
		super(tmpContext,textViewResourceId,ad_watches); 
		
		this.ad_watches = ad_watches;
		// Taken from the superclass, which holds the context passed to the constructor.
		context = getContext(); 		
	}             
	              
	@Override               
	public View getView(int position, View convertView, ViewGroup parent) {
		ACViewHolder holder;
		
		    if (convertView == null) {               
		    	
		    	layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	convertView = layoutInflater.inflate(R.layout.ad_watch_list_row, null);       

		        holder = new ACViewHolder();               
		 
		        holder.title = (TextView)convertView.findViewById(R.id.ad_watch_list_row_title);
		        holder.image = (ImageView)convertView.findViewById(R.id.ad_watch_list_row_image);

		        convertView.setTag(holder);               
		    } else {               
		         holder = (ACViewHolder) convertView.getTag();               
		    }
		 
		    // A null entry is allowed and leaves the recycled row's previous content in place.
		    ACAdWatchListItem ad_watch = ad_watches.get(position);
		    if (ad_watch != null) {               
 		    	holder.title.setText(ad_watch.getTitleFull().toString());
		                  
				// new_ads is a string count, and only the exact value 0 shows the transparent
				// image; 3 or any other text shows the new-ads highlight.
				if (!ad_watch.new_ads.equals("0")) {
                	holder.image.setImageResource(R.drawable.ad_watch_list_row_new_bg4);
				} else {
					holder.image.setImageResource(R.drawable.trans_bg2);
				}
		    }
	    		 
		return convertView;   
	}

	public void changeItemBackground(int position) {               
    }
	
	public void addWatches(ArrayList<ACAdWatchListItem> ads_tmp) {
		// Appends to the shared list and then notifies observers so the attached list redraws with
		// the new count.
		ad_watches.addAll(ads_tmp);
		notifyDataSetChanged();		
	} 
	
	public void removeWatches() {
		// Empties the list in place, so the adapter keeps the same list object.
		ad_watches.clear();
		notifyDataSetChanged();		
	} 
}
