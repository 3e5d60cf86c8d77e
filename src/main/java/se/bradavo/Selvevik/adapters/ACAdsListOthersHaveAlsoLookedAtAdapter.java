/*
 * Feeds the list of ads others have also looked at, binding each ACListAd to a row of its own
 * layout with thumbnail, subject, company marker, raw price, red arrow and date. It follows the
 * same recycle-and-bind flow and list methods as ACAdsListAdapter. Unlike that adapter, it shows
 * the subject without a registration suffix and the price without prefix or suffix.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SelvevikCore.imageloader.ImageDownloader;
import se.bradavo.SCMV.R;

public class ACAdsListOthersHaveAlsoLookedAtAdapter extends BaseAdapter {  
	
	private ArrayList<ACListAd> ads;
	
	private final ImageDownloader imageDownloader = new ImageDownloader(); 
	
	private Context context;
	
	LayoutInflater layoutInflater;
	
	public ACAdsListOthersHaveAlsoLookedAtAdapter(Context tmpContext, ArrayList<ACListAd> ads) {           
	     
		 this.ads = ads;
		 context = tmpContext;
	}             
	              
	@Override               
	public View getView(int position, View convertView, ViewGroup parent) {
		ACViewHolder holder;
		
		    if (convertView == null) {               
		    	
		    	layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	convertView = layoutInflater.inflate(R.layout.ads_list_row_others_have_also_looked_at, null);       

		        holder = new ACViewHolder();               
		                  
		        holder.icon = (ImageView)convertView.findViewById(R.id.row_ad_icon);                  
		        holder.title = (TextView)convertView.findViewById(R.id.row_ad_title);
		        holder.adTypeIcon = (ImageView)convertView.findViewById(R.id.row_ad_type_icon);                  
		        holder.price = (TextView)convertView.findViewById(R.id.row_ad_price);
		        holder.price_red_arrow = (ImageView)convertView.findViewById(R.id.row_ad_price_red_arrow); 
		        holder.date = (TextView)convertView.findViewById(R.id.row_ad_date);

		        convertView.setTag(holder);               
		    } else {               
		         holder = (ACViewHolder) convertView.getTag();               
		    }
		 
		    // get is called without a bounds check, so position must be below ads.size(). getCount
		    // returns that size, which holds as long as the list is changed only through addAds or
		    // removeAds.
		    if(ads != null) {                         
			    ACListAd ad = ads.get(position);
			    if (ad != null) {               
			    	
		                  holder.title.setText(ad.getSubject());
		                  
					    // The thumbnail is downloaded without changing the image view's scale
					    // type; a null or empty URL shows the placeholder photo.
					    if(ad.getThumbLarge() != null && !ad.getThumbLarge().equals("")) {
						imageDownloader.download(ad.getThumbLarge(), holder.icon, null);
					    }  else {
							holder.icon.setImageResource(R.drawable.photo);
					    }
		              
					    // Non-company ads get the transparent drawable rather than a null bitmap,
					    // which still replaces a recycled row's company icon.
					    if(ad.getCompanyAd() != null && ad.getCompanyAd().equals("1"))
					    	holder.adTypeIcon.setImageResource(R.drawable.new_ads_list_company_icon);
					    else
					    	holder.adTypeIcon.setImageResource(R.drawable.trans_bg2);
		                 
					    // The price string is shown exactly as the ad holds it.
					    holder.price.setText(ad.getPrice());
		              
					    // The arrow appears only for the exact value 1 and is cleared otherwise.
					    if(ad.getPriceRedArrow() != null && ad.getPriceRedArrow().equals("1"))
					    	holder.price_red_arrow.setImageResource(R.drawable.price_red_arrow);
					    else
					    	holder.price_red_arrow.setImageBitmap(null);
		              
					    holder.date.setText(ad.getDate());
					      
					    holder.image_url = ad.getThumbLarge();
			    }
		    }  
	    		 
		return convertView;   
	}       
	
	@Override
	public int getCount() {
		
		// The row count tracks the list size, while getItem and getItemId both return the
		// position.
		return ads.size(); 
	} 
	
	@Override
	public Object getItem(int position) {
		return position;               
	} 
	
	@Override
	public long getItemId(int position) {
		return position;               
	}
	
	/**
	 * Appends the given ads element by element into ads, which stays the same object, then
	 * notifies observers.
	 */
	public void addAds(ArrayList<ACListAd> ads_tmp) {
	   ads.addAll(ads_tmp);
	   notifyDataSetChanged();		
	} 

	public ArrayList<ACListAd> getAds() {
		return ads;
	}
	
	public void removeAds() {
		ads.clear();
		notifyDataSetChanged();		
	} 	
}
