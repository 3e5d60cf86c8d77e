/*
 * Supplies a one-row list adapter that shows an edit button for a single ad and, when tapped,
 * opens the ACEditAdView screen with that ad's details. The constructor captures the ad and builds
 * the click listener once. getView inflates or reuses the row, then uses a settings list and the
 * ad's company flag to decide whether the button is shown or its whole frame is hidden.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import se.bradavo.Selvevik.activities.ACEditAdView;
import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SCMV.R;

public class ACAdMenuEditAdButtonAdapter extends BaseAdapter {  
	
	ACAd ad;
	
	private Context context;
	
	LayoutInflater layoutInflater;
	
	public static final String PREFS_NAME = "watch_unique_id";
	
	View.OnClickListener onEditAdButtonClickListener;
	
	/**
	 * Both parameters are final because the anonymous listener reads them at click time, so the
	 * listener uses the ad given here rather than any later value of the field.
	 */
	public ACAdMenuEditAdButtonAdapter(final Context context, final ACAd ad) {           
	     
		this.context = context;
		this.ad = ad;		
		
		onEditAdButtonClickListener = new View.OnClickListener() {				
			@Override
			public void onClick(View v) { 
				
				// Sends the ad's subject, category name and list id as extras, then starts the
				// activity from the captured context.
				Intent editAdIntent = new Intent(context, ACEditAdView.class);
				
				editAdIntent.putExtra("subject", ad.getSubject());				
				editAdIntent.putExtra("categoryId", ad.getCategoryName());
				editAdIntent.putExtra("listId", ad.getListId());
								
				context.startActivity(editAdIntent);
			}
		}; 		
	}             
	              
	@Override               
	public View getView(int position, View convertView, ViewGroup parent) {
		ACViewHolder holder;
		
		    // A null convertView means no recycled row is available, so the layout is inflated and
		    // its views are cached in an ACViewHolder stored as the row's tag; a reused row gets
		    // its holder back from that tag.
		    if (convertView == null) {               
		    	
		    	layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	convertView = layoutInflater.inflate(R.layout.ad_view_menu_edit_ad_button, null);       

		        holder = new ACViewHolder();               
		 
		        holder.editAdFrame = (RelativeLayout)convertView.findViewById(R.id.ad_view_menu_edit_ad_frame);
		        holder.editAdButton = (Button)convertView.findViewById(R.id.ad_view_menu_list_edit_ad_button);		        		        
		                
		        convertView.setTag(holder);               
		    } else {               
		         holder = (ACViewHolder) convertView.getTag();               
		    }               
		    
		    // A null ad hides the entire frame, not just the button. The click listener is
		    // attached only in the visible branch, so a hidden row gets no listener here.
		    if(ad != null) {
		    	// Only private (non-company) ads can be edited, and only if the "manage" button is enabled
		    	if(BLEnvironment.get_settings_list("adview.buttons").contains("manage") && ad.getCompanyAd() != null && !ad.getCompanyAd().equals("1")) {
		    		holder.editAdButton.setVisibility(View.VISIBLE);
		    		holder.editAdButton.setOnClickListener(onEditAdButtonClickListener);
		    	} else {
		    		holder.editAdFrame.setVisibility(View.GONE);
		    	}
		    } else {  
		    	holder.editAdFrame.setVisibility(View.GONE);
	    	}  			    			  	
		               		 
		return convertView;   
	}       
	
	@Override
	public int getCount() {
		
		// The adapter always reports exactly one row, so getView's position argument is never
		// used.
		return 1; 
	} 
	
	@Override
	public Object getItem(int position) {
		return position;               
	} 
	
	@Override
	public long getItemId(int position) {
		return position;               
	}
}
