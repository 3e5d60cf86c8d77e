/*
 * Feeds the main ad result list, turning each ACListAd into a row with thumbnail, title, company
 * marker, price, red arrow and date. Rows are recycled through ACViewHolder tags, so every field
 * that varies per ad is set or cleared on each call to getView. The ads list is held by reference:
 * addAds grows it, removeAds empties it and getAds reads it, and both mutators notify observers.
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

public class ACAdsListAdapter extends BaseAdapter {  
	
	private ArrayList<ACListAd> ads;
	
	/**
	 * One downloader instance is shared by all rows of this adapter.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader(); 
	
	private Context context;
	
	LayoutInflater layoutInflater;
	
	public ACAdsListAdapter(Context tmpContext, ArrayList<ACListAd> ads) {           
	     
		 this.ads = ads;
		 context = tmpContext;
	}             
	              
	@Override               
	public View getView(int position, View convertView, ViewGroup parent) {
		ACViewHolder holder;
		
		    if (convertView == null) {               
		    	
		    	layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	convertView = layoutInflater.inflate(R.layout.ads_list_row, null);       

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
		 
		    // Guards against a null list and a position past its end; in either case the recycled
		    // or freshly inflated row is returned without being bound.
		    if(ads != null) {   
			    if (position < ads.size()) {
				    ACListAd ad = ads.get(position);
				    if (ad != null) {               
				    	
						String regDate = null;
						if (ad.getRegDate() != null && !ad.getRegDate().equals(""))
							regDate = ad.getRegDate();
						if (regDate != null && regDate.length() > 0) {
							// Same title rule as the ad view: regdate 2012 becomes 12 and is
							// appended as subject -12 unless the subject already contains 12. The
							// date must have at least two characters.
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
				                  
					    // A non-empty thumbnail URL is handed to the downloader with CENTER_CROP
					    // scaling; otherwise the placeholder photo drawable is shown.
					    if(ad.getThumbLarge() != null && !ad.getThumbLarge().equals("")) {
							holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageDownloader.download(ad.getThumbLarge(), holder.icon, null);
					    }  else {
						    	holder.icon.setImageResource(R.drawable.photo);
					    }
					              
					    // The else branch clears the bitmap so a recycled row does not keep the
					    // previous ad's company icon.
					    if(ad.getCompanyAd() != null && ad.getCompanyAd().equals("1"))
					    	holder.adTypeIcon.setImageResource(R.drawable.new_ads_list_company_icon);
					    else
					    	holder.adTypeIcon.setImageBitmap(null);
					 
					    // Prefix and suffix are each padded with a space on both sides: prefix P,
					    // price 100 and suffix S give " P 100 S ", while with neither the result
					    // is just 100. A missing or empty price empties the text.
					    if(ad.getPrice() != null && !ad.getPrice().equals("")) {
							String price_value = "";
							if (ad.getPricePrefix() != null && ad.getPricePrefix().length() > 0)
								price_value += " " + ad.getPricePrefix() + " ";
							price_value += ad.getPrice();
							if (ad.getPriceSuffix() != null && ad.getPriceSuffix().length() > 0)
								price_value += " " + ad.getPriceSuffix() + " ";
				    		holder.price.setText(price_value);
					    } else {
					    	holder.price.setText("");
			        }
					              
					    // Only the value 1 shows the arrow; anything else, including null, clears
					    // it.
					    if(ad.getPriceRedArrow() != null && ad.getPriceRedArrow().equals("1"))
					    	holder.price_red_arrow.setImageResource(R.drawable.price_red_arrow);
					    else
					    	holder.price_red_arrow.setImageBitmap(null);
					              
					    holder.date.setText(ad.getDate());
					      
					    // Records which thumbnail URL this row was last bound to.
					    holder.image_url = ad.getThumbLarge();
				    }
			    }
		    }  
	    		 
		return convertView;   
	}       
	
	@Override
	public int getCount() {
		
		return ads.size(); 
	} 
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ad; use getAds to reach the data.
		return position;               
	} 
	
	@Override
	public long getItemId(int position) {
		return position;               
	}
	
	public void addAds(ArrayList<ACListAd> ads_tmp) {
	   ads.addAll(ads_tmp);
	   notifyDataSetChanged();		
	} 

	/**
	 * Returns the adapter's own list rather than a copy, so callers that change it must call
	 * notifyDataSetChanged themselves.
	 */
	public ArrayList<ACListAd> getAds() {
		return ads;
	}
	
	public void removeAds() {
		ads.clear();
		notifyDataSetChanged();		
	} 
}
