/*
 * Holds view references for one ad row or ad detail screen: header date, edit and action buttons,
 * price, image, title, seller, date and icons, next and previous buttons, and a gallery. It also
 * holds the row's position and image URL, so a recycled view can tell which ad it currently shows.
 */
package se.bradavo.Selvevik.viewholders;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.bradavo.SelvevikCore.customclasses.ACCustomGallery;

public class ACViewHolder {
	
	public TextView headerDate;
	public RelativeLayout editAdFrame;
	public Button menuButton, editAdButton, editAdTipButton, saveAdButton, tipAFriendButton, callButton, callButton2, emailButton;
	public FrameLayout whatsAppButton;
	
	public TextView price;
	public ImageView image;
	public TextView title;
	public TextView seller;
	public TextView date;
	public TextView value;
	
	public ImageView icon;
	public ImageView adTypeIcon;
	
	public ImageButton next_ad_button, previous_ad_button;
	
	public ACCustomGallery gallery;
	
	/**
	 * A boxed Integer, so it stays null until a position is assigned.
	 */
	public Integer position;
	public String image_url;
	
	public ImageView price_red_arrow;

}
