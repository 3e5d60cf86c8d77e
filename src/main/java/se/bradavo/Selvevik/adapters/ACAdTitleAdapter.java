/*
 * Builds the single title row of the ad view: the subject, possibly followed by a shortened
 * registration date, plus the header date and previous/next buttons for stepping through the ad
 * list. Whether each button is enabled comes from the static ACAdView.list_view_position and
 * ACAdView.total_ads, which must be set before the row is inflated. The caller supplies the
 * previous/next click listeners, and this class only attaches them. A separate listener opens the
 * activity's options menu.
 */
package se.bradavo.Selvevik.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import se.bradavo.Selvevik.activities.ACAdView;
import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SCMV.R;

public class ACAdTitleAdapter extends BaseAdapter {

	ACAd							ad;
	
	private Context context;
	
	LayoutInflater layoutInflater;
	
	View.OnClickListener previousAdButtonListener;
	View.OnClickListener nextAdButtonListener;	
	
	/**
	 * Opens the options panel as if the menu key had been released; the cast requires the context
	 * to be an Activity.
	 */
	protected View.OnClickListener		menuButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
			((Activity) context).getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
		}
	};
	              
	/**
	 * The two listeners are stored and attached to the arrow buttons whenever a new row is
	 * inflated.
	 */
	public ACAdTitleAdapter(Context context, final ACAd ad, View.OnClickListener previousAdButtonListener, View.OnClickListener nextAdButtonListener) {
		this.ad = ad;
		
		this.context = context;			
		
		this.previousAdButtonListener = previousAdButtonListener;
		this.nextAdButtonListener = nextAdButtonListener;		
	}
                 
	@Override               
	public View getView(int position, View convertView, ViewGroup parent) {
		ACViewHolder holder;
		
		    // Listeners and enabled states are applied only here, on a freshly inflated row; a
		    // reused row keeps the state it was given when it was inflated.
		    if (convertView == null) {               
		    	
		    	layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		    	convertView = layoutInflater.inflate(R.layout.ad_view_title_and_seller, null);       

		        holder = new ACViewHolder();               

		        holder.title = (TextView)convertView.findViewById(R.id.ad_view_title_text);
		        holder.headerDate = (TextView)convertView.findViewById(R.id.ad_view_header_date);
		        
		        holder.previous_ad_button = (ImageButton)convertView.findViewById(R.id.ad_view_previous_ad_button);
		        holder.previous_ad_button.setOnClickListener(previousAdButtonListener);
		        holder.next_ad_button = (ImageButton)convertView.findViewById(R.id.ad_view_next_ad_button);
		        holder.next_ad_button.setOnClickListener(nextAdButtonListener);		                
		        
		        // Enable previous/next buttons depending on the current position in the ad list
		        if(ACAdView.list_view_position != 0 && ACAdView.list_view_position >= 0) {
		        	holder.previous_ad_button.setImageResource(R.xml.ad_view_prev_ad_button_selector);
		        	holder.previous_ad_button.setEnabled(true);
		        } else {
		        	holder.previous_ad_button.setImageResource(R.drawable.new_ad_view_prev_ad_button_disabled);
		        	holder.previous_ad_button.setEnabled(false);
		        }

		        // Next is disabled on the last ad or beyond. With total_ads 10, positions 9 and up
		        // disable it and 8 enables it. With total_ads 0 the limit is -1, so any position
		        // from -1 upward disables it.
		        if((ACAdView.total_ads - 1) <= ACAdView.list_view_position) {
		        	holder.next_ad_button.setImageResource(R.drawable.new_ad_view_next_ad_button_disabled);
		        	holder.next_ad_button.setEnabled(false);
		        } else {
		        	holder.next_ad_button.setImageResource(R.xml.ad_view_next_ad_button_selector);		        
		        	holder.next_ad_button.setEnabled(true);
		        }
		        
		        convertView.setTag(holder);               
		    } else {               
		         holder = (ACViewHolder) convertView.getTag();               
		    }
	
		    if(ad != null) {
		    	String regDate = null;
				// Scans every parameter without stopping early, so if several carry the id regdate
				// the last one wins.
				if (ad.getParameters() != null)
					for (int i = 0; i < ad.getParameters().size(); i++) {
						if (ad.getParameters().get(i).getId().equals("regdate"))
							regDate = ad.getParameters().get(i).getValue();
				}
				if (regDate != null && regDate.length() > 0) {
					// Drops the first two characters, so the value must be at least two characters
					// long. For example, regdate 2008 gives 08, and the subject Volvo V70 does not
					// contain 08, so the title becomes Volvo V70 -08. A subject that already
					// contains 08 is shown unchanged.
					regDate = regDate.substring(2, regDate.length());
					if (!ad.getSubject().contains(regDate)) {
						regDate = " -" + regDate;						
						holder.title.setText(ad.getSubject() + regDate);
					} else {
						holder.title.setText(ad.getSubject());
					}
				} else {
					holder.title.setText(ad.getSubject());
			    }
		    }
		    // The header date is written only when it differs from the empty string; otherwise the
		    // view keeps its previous text.
		    if (ad != null && !"".equals(ad.getHeaderDate())) {
		    	holder.headerDate.setText(ad.getHeaderDate());
			}
	    		 
		return convertView;   
	}       
	
	@Override
	public int getCount() {
		
		// One row only; getView ignores the position.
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
