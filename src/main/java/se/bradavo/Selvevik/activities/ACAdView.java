/*
 * Shows the full details of one ad as a sectioned list. onCreate reads the ad id and the ad's list
 * position from the launching intent, shows a cancelable progress dialog and fetches the ad on a
 * background thread; the result is stored in the static acAd and picked up on the UI thread by
 * handler, which fills the title, information and description collections, adds the sections to
 * adapter and records sectionItems. The options menu and its handler act on acAd: call, mail, save
 * through a watch endpoint whose id is kept in shared preferences, tip a friend, and edit. The
 * previous and next buttons move list_view_position by one and replay a click on whichever list
 * opened this screen, chosen by the saved_ads_list, watches_list and others_have_also_looked_at
 * flags, then finish this instance. Many fields are static and are also read or written by other
 * screens, so their values outlive a single instance.
 */
package se.bradavo.Selvevik.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

import se.bradavo.Selvevik.adapters.ACAdGalleryAdapter;
import se.bradavo.Selvevik.adapters.ACAdInfoAdapter;
import se.bradavo.Selvevik.adapters.ACAdInfoParametersAdapter;
import se.bradavo.Selvevik.adapters.ACAdMenuButtonsAdapter;
import se.bradavo.Selvevik.adapters.ACAdMenuEditAdButtonAdapter;
import se.bradavo.Selvevik.adapters.ACAdTitleAdapter;
import se.bradavo.Selvevik.adapters.ACAdViewAdapter;
import se.bradavo.Selvevik.adapters.ACAdsListOthersHaveAlsoLookedAtAdapter;
import se.bradavo.Selvevik.application.SelvevikApplication;
import se.bradavo.Selvevik.dialogs.ACMailAdvertiserDialog;
import se.bradavo.Selvevik.dialogs.ACTipAFriendDialog;
import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.ACRESTClient;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACAdsDataSet;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

/**
 * @description 
 * This activity shows the ad
 * from the ad list
 * Ad detail view
 *
 */
public class ACAdView extends ListActivity implements  AbsListView.OnScrollListener, DialogInterface.OnCancelListener
{
	/**
	 * Set to true just before the fetch thread is started.
	 */
	boolean isRunning = false;	
	/**
	 * Static so the fetch thread reads the same value; holds the int ad_id extra converted to a
	 * string.
	 */
	public static String adId;
	public static ListView last_list_view;
	/**
	 * Row of this ad in the list that opened it; the previous and next buttons step it by one and
	 * pass it to performItemClick on that list.
	 */
	public static int list_view_position;
	public static int total_ads;
	/**
	 * Row count of the ad's own sections, recorded in handleMessage before the related-ads section
	 * is added; onListItemClick and the next button use it as the offset where related-ads rows
	 * begin.
	 */
	public static int sectionItems;
	/**
	 * Intent flags that hold 1 when the ad was opened from saved ads, from watches or from the
	 * related-ads section; navigation checks them in that order and falls back to the main ads
	 * list.
	 */
	static int watches_list;
	static int saved_ads_list;
	static int others_have_also_looked_at;
	/**
	 * Ads for the related-ads section; set outside this class and cleared in onDestroy.
	 */
	public static ACAdsDataSet acAdsDataSet;

	/**
	 * Name of the preferences file for the watch id; the same string is also the key inside that
	 * file.
	 */
	public static final String PREFS_NAME = "watch_unique_id";
	String watch_unique_id;
	ProgressDialog progressDialog;

	Bundle bundle;
	boolean showingImageSwitcher = false;

	/**
	 * Only key 1 is used, holding the subject.
	 */
	private Hashtable<Integer, String> title;
	/**
	 * Label and HTML value pairs for the information section, filled in handleMessage.
	 */
	private ArrayList<BasicNameValuePair> information;
	private ArrayList<String> description;

	SensorManager sensorManager;
	private ACReferences ref;
	/**
	 * Written by the fetch thread, then read by handleMessage, the menu methods and the gallery
	 * listener.
	 */
	public static ACAd acAd;
	ACTNSSIFOHelper acTNSSIFOHelper;
	ACAdGalleryAdapter acAdGalleryAdapter;

	Thread background;

	/**
	 * Starts loading only when an active network exists; otherwise an error dialog is shown whose
	 * cancel button finishes the activity.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.ad_view_main);
		
		title = new Hashtable<Integer, String>();
		information = new ArrayList<BasicNameValuePair>();
		description = new ArrayList<String>();
		
		acTNSSIFOHelper = ACTNSSIFOHelper.getACTNSSIFOHelper();

		ref = ACReferences.getACReferences();

		//gets the current  network info and we also check if network is available or not
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = connectivityManager.getActiveNetworkInfo();
		// Only checks that some active network is reported, not that it is connected.
		if (netinfo != null)
		 {
			Intent intent = getIntent();
			bundle = intent.getExtras();
			// Bundle.getInt returns 0 for a missing key, so an absent ad_id becomes the string
			// "0".
			adId = String.valueOf(bundle.getInt("ad_id"));
			list_view_position = bundle.getInt("list_item_position");
			total_ads = bundle.getInt("total_ads");
			watches_list = bundle.getInt("watches_list");
			saved_ads_list = bundle.getInt("saved_ads_list");
			others_have_also_looked_at = bundle.getInt("others_have_also_looked_at");
			

			// Default loading string
			progressDialog =  new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.list_view_footer_switcher_loading));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(this);
			//to block ui
			progressDialog.setCanceledOnTouchOutside(false);
			// Back cancels the dialog, and onCancel then finishes the activity; touches outside
			// the dialog are ignored.
			progressDialog.setCancelable(true);
			progressDialog.show();
	
			
			// The network fetch runs off the UI thread; only an ACAd result is handed to handler,
			// which builds the views on the main thread.
			Thread background = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						HashMap<String, Object> getParameters = new HashMap<String, Object>();
						getParameters.put("ad_id", ACAdView.adId);
						Object obj = ACSelvevikConnection.fetchAd(getParameters);
						if(obj != null) {
							// Any other non-null result closes the dialog and the activity; a null
							// result leaves the dialog showing until the user cancels it.
							if (obj.getClass() == ACAd.class) {
								acAd = (ACAd)obj;
								// The message carries no payload; handleMessage reads the static
								// acAd instead.
								handler.sendMessage(handler.obtainMessage());
							}
							else {
								progressDialog.dismiss();
								finish();
							}
						}
					} catch (Throwable t) {
						// Errors are only printed, so the progress dialog stays up until it is
						// cancelled.
						t.printStackTrace();
					}
				}
			});
			isRunning = true;
			background.start();
		}
		else
		{
			Dialog dlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(R.string.dialog_title_error)
					.setMessage(R.string.dialog_alert_network_failure_message)
					.setNegativeButton(R.string.dialog_button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
			dlg.show();
		}
		// Runs in both branches, before any adapter is set.
		getListView().setAnimationCacheEnabled(false);
		getListView().setScrollingCacheEnabled(false);
		
	}

	//called when activity killed by the foundation 
	@Override
	protected void onDestroy() {
			// Resets the gallery's shared selection so the next ad view starts at the first image
			// and recycles the shared bitmap.
			super.onDestroy();	
			ACAdGalleryAdapter.lastSelectedImage = 0;
			
			if(ACAdGalleryAdapter.bitmapFromImageOperation != null){
				ACAdGalleryAdapter.bitmapFromImageOperation.recycle();
			}

			// Static, so this also drops the related-ads data for any later instance until it is
			// set again.
			acAdsDataSet = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Items are addressed by index in the inflated order mail, call, save, tip, manage; each is
	 * shown only when the settings list adview.buttons names it. If acAd is still null, the
	 * inflated menu is left as it is.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();          
		menuInflater.inflate(R.layout.ad_view_menu, menu);
		if (acAd != null){
			
			ArrayList<String> adview_buttons = BLEnvironment.get_settings_list("adview.buttons");

			// Set menu alternatives based on what is available in the API
			if (adview_buttons.contains("mail") && acAd.getName() != null) {
				// Html.fromHtml turns any markup in the advertiser name into plain text for the
				// title.
				menu.getItem(0).setTitle(getResources().getString(R.string.ad_view_menu_mail_advertiser) +" " + Html.fromHtml(acAd.getName()));
			} else { menu.getItem(0).setVisible(false); }
			
			// Call also needs a non-empty phone; the item carries an ACTION_CALL intent with a tel
			// URI that onOptionsItemSelected starts.
			if (adview_buttons.contains("call") && acAd.getPhone() != null && !acAd.getPhone().equals("")) {
				menu.getItem(1).setTitle(getResources().getString(R.string.ad_view_menu_call_contact) + " " + acAd.getPhone());
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:"+acAd.getPhone()));
				 menu.getItem(1).setIntent(callIntent);
			} else { menu.getItem(1).setVisible(false); }

			if (adview_buttons.contains("save")) { menu.getItem(2).setVisible(true); }
				else { menu.getItem(2).setVisible(false); }
			
			if (adview_buttons.contains("tip")) { menu.getItem(3).setVisible(true); }
				else { menu.getItem(3).setVisible(false); }

			// Manage is offered only when the company flag is non-null and not "1", the same rule
			// handleMessage uses to add the edit section.
			if (adview_buttons.contains("manage") && acAd.getCompanyAd() != null && !acAd.getCompanyAd().equals("1")) {
				menu.getItem(4).setVisible(true);
			} else { menu.getItem(4).setVisible(false); }
		}
		return true;
	}



    /**
     * Dispatches on item id; each branch also sends an action-click event tagged with the ad's
     * category. Returns false for ids not handled here so the framework can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
        if ( item.getItemId() == R.id.ad_view_menu_call_contact) {
            // Starts the intent attached to this item in onCreateOptionsMenu.
            startActivity (item.getIntent());
	        BLXITIUtil.xitiUtil(this).sendActionClick("category."+acAd.getCategoryId(), "call_advertiser");
	        SelvevikApplication.sendGAEvent("Contact advertiser", "Show phone");
        }
        else if ( item.getItemId() == R.id.ad_view_menu_edit_ad) {
			Intent acEditAdViewIntent = new Intent(this, ACEditAdView.class);
			acEditAdViewIntent.putExtra("subject",acAd.getSubject());
			// The categoryId extra carries the category name, not its id.
			acEditAdViewIntent.putExtra("categoryId", acAd.getCategoryName());
			acEditAdViewIntent.putExtra("listId", acAd.getListId());
	        BLXITIUtil.xitiUtil(this).sendActionClick("category."+acAd.getCategoryId(), "manage_ad");
			startActivity(acEditAdViewIntent);
        }
		else if ( item.getItemId() == R.id.ad_view_menu_mail_advertiser) {
	    	Intent mailAdvertiserIntent = new Intent(this, ACMailAdvertiserDialog.class);
	    	mailAdvertiserIntent.putExtra("ad_id", adId);
	    	mailAdvertiserIntent.putExtra("list_id", acAd.getListId());
	        BLXITIUtil.xitiUtil(this).sendActionClick("category."+acAd.getCategoryId(), "mail_advertiser");
	    	startActivity(mailAdvertiserIntent);
        }
		else if ( item.getItemId() == R.id.ad_view_menu_save_ad) {
	        // The stored watch id chooses the request: with an id the request adds it so the ad
	        // joins that watch, without one the server's reply supplies a new id to store.
	        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	        watch_unique_id = settings.getString("watch_unique_id", "");
			SharedPreferences.Editor editor = settings.edit();
	        BLXITIUtil.xitiUtil(this).sendActionClick("category."+acAd.getCategoryId(), "save_ad");
	        
			JSONArray resultJSONArray = new JSONArray();
	    	String query = null;		
	        if (!this.watch_unique_id.equals("")) {
	        	try {
		        	if (!this.adId.equals(""))
		        		{ query = URLEncoder.encode("aid", "UTF-8") + "=" + this.adId; }
		        		
		        	query += "&" + URLEncoder.encode("watch_unique_id", "UTF-8") + "=" + watch_unique_id;
	        	} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	        	// The request runs synchronously in this callback; a null result shows no toast.
	        	resultJSONArray = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL + "watch_ad"+ '?' + query);
	        	if (resultJSONArray != null) {
	        	try {
	        		// A non-empty watch_unique_id in the first object means success and replaces
	        		// the stored id; otherwise the error code picks a toast for already saved, too
	        		// many saved ads, or a generic failure.
	        		if (!resultJSONArray.getJSONObject(0).optString("watch_unique_id").equals("")) {
	        			editor.putString("watch_unique_id", resultJSONArray.getJSONObject(0).getString("watch_unique_id"));
	        			editor.commit();
	        			Toast.makeText(this, R.string.ad_view_toast_saved_ad, Toast.LENGTH_SHORT).show();
	        		} else {
	        			if (resultJSONArray.getJSONObject(0).optJSONObject("errors") != null) {
								if (resultJSONArray.getJSONObject(0).getJSONObject("errors").optString("error") != null ) {
	        					if (resultJSONArray.getJSONObject(0).getJSONObject("errors").optString("error").equals("ERROR_WATCH_QUERY_EXISTS")) {
		        					Toast.makeText(this, R.string.ad_view_toast_already_saved, Toast.LENGTH_SHORT).show();
	        					} else if (resultJSONArray.getJSONObject(0).getJSONObject("errors").optString("error").equals("ERROR_MAX_WATCH_QUERIES_REACHED")) {
		        					Toast.makeText(this, R.string.ad_view_toast_too_many_saved_ads, Toast.LENGTH_LONG).show();
	        					} else {
		        					Toast.makeText(this, R.string.ad_view_toast_failed_to_save_ad, Toast.LENGTH_LONG).show();
	        					}
	        				}
						}
					}
				} catch (JSONException e) { e.printStackTrace(); 	}
	        } } else {
	        try {
	        	if (!this.adId.equals(""))
        		{ query = URLEncoder.encode("aid", "UTF-8") + "=" + this.adId; }
        	} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	        // First save: the watch id returned in the first object is stored for later saves.
	        resultJSONArray = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL + "watch_ad"+ '?' + query);
			if (resultJSONArray != null) {
				// An empty array shows nothing; a first object lacking the id throws
				// JSONException, which is only printed.
				if (resultJSONArray.length() > 0) {
					try {
						editor.putString("watch_unique_id", resultJSONArray.getJSONObject(0).getString("watch_unique_id"));
						editor.commit();
						Toast.makeText(this, R.string.ad_view_toast_saved_ad, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) { e.printStackTrace(); }
				}
			}
			
	        }
		}
		else if ( item.getItemId() == R.id.ad_view_menu_tip_a_friend) {
			Intent acTipAFriendDialogIntent = new Intent(this, ACTipAFriendDialog.class);
			acTipAFriendDialogIntent.putExtra("ad_id", adId);
			acTipAFriendDialogIntent.putExtra("list_id", acAd.getListId());
			acTipAFriendDialogIntent.putExtra("categoryId", acAd.getCategoryId());
	        BLXITIUtil.xitiUtil(this).sendActionClick("category."+acAd.getCategoryId(), "tip_ad");
			startActivity(acTipAFriendDialogIntent);
        }
        else { ret = false; }
        return ret;
    }

	/**
	 * @description Called when an activity you launched exits, giving you the requestCode 
	 * you started it with, the resultCode it returned, and any additional data from it
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is the image gallery started by galleryOnItemClickListener; the image
		// position it returns becomes the gallery's selected image. Other codes are ignored.
		switch (requestCode) 
		{
	    case 2:
			// For code 2 the result intent is expected to carry a currentPosition extra.
			int currentPosition = data.getExtras().getInt("currentPosition");
	        acAdGalleryAdapter.updateLastSelectedImage(currentPosition);
			break;     
		}
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * This method is called when ever user 
	 * clicks on "others have also looked at"
	 */
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) 
	{
		
		// Rows after the ad's own sections belong to the related-ads section. The loop maps list
		// position p to ad index p - 1 - sectionItems; with sectionItems 5, position 6 matches at
		// i = 5 and opens ad 0. Clicks on other rows do nothing.
		if(acAdsDataSet != null)
		{
			   
			for(int i =sectionItems; i < sectionItems + acAdsDataSet.getAds().size(); i++)
			{
				if((i+1) == position)
				{
					
					// Opens the related ad in a new instance flagged as coming from this section,
					// then finishes this one; list_item_position and total_ads let its buttons
					// step through the same rows.
					Intent intent = new Intent(this, ACAdView.class);
					 /* adding ad id to the bundle */
					intent.putExtra("ad_id", acAdsDataSet.getAds().get(i-sectionItems).getListId());
					intent.putExtra("list_item_position", position);
					intent.putExtra("total_ads",getListView().getCount());
					intent.putExtra("others_have_also_looked_at",1);
					
			        ACAdGalleryAdapter.lastSelectedImage = 0;
					
					// Request code 1 has no case in onActivityResult.
					startActivityForResult(intent, 1);
					finish();		

					break;
				}
			}
		}
	}

	/**
	 * This class is registered as the list's scroll listener in handleMessage; both scroll
	 * callbacks are empty.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	  /**
	   * Opens the full-screen gallery at the tapped image with request code 2, whose result
	   * onActivityResult applies.
	   */
	  protected AdapterView.OnItemClickListener galleryOnItemClickListener = new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parentView, View view, int position, long id) 
	        {
	        	Intent intent = new Intent(ACAdView.this, ACImageGallery.class);
	        	intent.putExtra("categoryId",acAd.getCategoryId());
				intent.putExtra("acAd", acAd);
				intent.putExtra("position",position);
				startActivityForResult(intent,2); 
	        }
	    };
	  
	    
		/**
		 * Clears the shared gallery images and selection, steps back one row, replays a click on
		 * the source list so it opens the previous ad in a new instance, then finishes this one.
		 */
		protected View.OnClickListener previousAdButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(ACAdGalleryAdapter.images != null)
				{
					ACAdGalleryAdapter.images.clear();
				}
		        ACAdGalleryAdapter.lastSelectedImage = 0;
				list_view_position = list_view_position-1;
				// Source list chosen in priority order: saved ads, watches, related ads, then the
				// main ads list.
				if (saved_ads_list == 1) {
					ACAdWatch.list_view_saved_ads.performItemClick(null, list_view_position, list_view_position);
				} else {
					if (watches_list == 1) {
						ACAdWatchListView.listView.performItemClick(null, list_view_position, list_view_position);
					} else {
						if (others_have_also_looked_at == 1) {
							last_list_view.performItemClick(null, list_view_position, list_view_position);
						} else {
							ACAdsList.listView.performItemClick(null, list_view_position, list_view_position);
						}
					}
				}
				finish();


			}
		};
		
		/**
		 * Works like the previous button, but each branch first checks the position against its
		 * list's bounds, and two branches load more rows through the list footer instead of
		 * clicking.
		 */
		protected View.OnClickListener nextAdButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ACAdGalleryAdapter.images != null)
				{
					ACAdGalleryAdapter.images.clear();
				}
		        ACAdGalleryAdapter.lastSelectedImage = 0;
					if (saved_ads_list == 1) {
						// Advances only while position is at most total_ads - 1; with total_ads
						// 10, position 9 becomes 10.
						if (list_view_position <= total_ads - 1) {
							list_view_position = list_view_position + 1;

							if ((ACAdWatch.list_view_saved_ads != null) && (list_view_position != -1)) {
								ACAdWatch.list_view_saved_ads.performItemClick(null, list_view_position, list_view_position);
								finish();
							} else {
								finish();
							}
						}

					} else {
						if (watches_list == 1) {
							// To load next ad from the watches
							if (list_view_position <= total_ads - 1) {
								// When the current ad is the last loaded watch row, the footer
								// click loads more rows and ad_view_more_check is set on that
								// list; this activity stays open in that case.
								if (ACAdWatchListView.ads_adapter != null &&
										ACAdWatchListView.footer != null && ACAdWatchListView.listView != null &&
										list_view_position == ACAdWatchListView.ads_adapter.getCount() - 1) {
									ACAdWatchListView.footer.performClick();
									ACAdWatchListView.listView.invalidate();
									ACAdWatchListView.ad_view_more_check = 1;
									list_view_position = list_view_position + 1;

								} else {
									list_view_position = list_view_position + 1;
									if (ACAdWatchListView.listView != null && list_view_position != -1) {
										ACAdWatchListView.listView.performItemClick(null, list_view_position, list_view_position);
										finish();
									}
								}
							}
						} else {
							
							if (others_have_also_looked_at == 1) {
								// Upper bound is the last related-ads row, sectionItems + size -
								// 1; beyond it the button just closes the screen.
								if(acAdsDataSet != null && acAdsDataSet.getAds() != null && last_list_view != null && (list_view_position <= acAdsDataSet.getAds().size()-1 + sectionItems))
								{
								list_view_position = list_view_position + 1;
								if (list_view_position != -1) {
									last_list_view.performItemClick(null, list_view_position, list_view_position);
									finish();
								}
								}
								else
								{
									finish();
								}
							} else {

								// To load next ad from the ads list
								if (list_view_position <= total_ads - 1) {
									list_view_position = list_view_position + 1;
									// A position equal to the adapter count is one past the loaded
									// rows, so the footer is clicked to load more and
									// ad_view_more_check is set before this screen closes.
									if (ACAdsList.footer != null && ACAdsList.ads_adapter != null &&
											list_view_position == ACAdsList.ads_adapter.getCount()) 
									{
										ACAdsList.footer.performClick();
										ACAdsList.ad_view_more_check = 1;
										finish();
									}
									else {
										if (ACAdsList.listView != null && list_view_position != -1) {

												ACAdsList.listView.performItemClick(null, list_view_position, list_view_position);
										
											finish();
										}
									}
								}
								else
								{
									// Past total_ads there is no next ad, so the screen simply
									// closes.
									finish();
								}
							}
						}
					}
				}

		};

    /**
     * Opens the options panel as if the menu key had been released, for an on-screen menu button.
     */
    protected View.OnClickListener menuButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
        	getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        }
    };

	public Object fetch(String address) throws MalformedURLException,IOException
	{
		// Returns whatever URL.getContent yields, blocking the calling thread; a malformed address
		// or I/O failure is thrown to the caller.
		URL url = new URL(address);
		return url.getContent();
	}
	
	/**
	 * @description 
	 * For ad thumbnail images loading
	 * 
	 */
	public void didLoadImage(Bitmap image, String  imageUrl)
	{
		// Scans only the rows currently attached to the list; the first whose view holder's
		// image_url equals imageUrl gets the bitmap, so rows off screen are not updated.
		ListView listView = getListView();
		int count = listView.getChildCount();
			try
			{

			for(int i=0; i< count; i++){
				
				View view = listView.getChildAt(i);
					if(view.getTag() != null){
						// A tag that is not an ACViewHolder throws here and is caught and printed
						// below.
						ACViewHolder vh = (ACViewHolder)view.getTag();
							if(imageUrl != null && imageUrl.equals(vh.image_url)){
								vh.icon.setImageBitmap(image);
								break;
							}
					}
			}
			}
			catch(Exception e)	
			{
				e.printStackTrace();	
			}
		
	}

	
	/**
	 * No action on failure; the row keeps whatever icon it already shows.
	 */
	public void didFailLoadingImage(String imageUrl) 
	{

	}

	/**
	 * Adapter holding the sections of the ad view
	 *
	 */
	ACAdViewAdapter adapter = new ACAdViewAdapter() 
	{
		
		// Each section header is a freshly inflated text view with empty text; convertView is not
		// reused.
		@Override
		protected View getHeaderView(
				String caption, int index, 
				View convertView,
				ViewGroup parent) 
		{
			// Section headers are shown empty
			TextView v = (TextView) convertView;
			v = (TextView) getLayoutInflater().inflate(	R.layout.ad_view_empty_header, null);
			v.setText("");
			return v;
		}
		
	};
	/**
	 * Called when the progress dialog is cancelled; closes the screen.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {	
		finish();	
	}
	/**
	 * @description 
	 * Event Handler to populate the adview data into the list
	 * when thread complets its execution.
	 * 
	 */
	Handler handler = new Handler() 
	{
		// Runs on the UI thread after the fetch. Sends page tags, fills the title, information and
		// description collections, then adds sections in a fixed order: title, gallery,
		// information, description, menu buttons, edit button, related ads.
		public void handleMessage(Message msg) 
		{
			if (acAd != null)
			{
				// Page-view tags carry the category, region, ad type, list id and language.
				acTNSSIFOHelper.sendAdViewMessageForAd(acAd.getCategoryId());
				BLXITIUtil.xitiUtil(ACAdView.this).setPageType("adview");
				BLXITIUtil.xitiUtil(ACAdView.this).setRegion(acAd.getRegionId());
				BLXITIUtil.xitiUtil(ACAdView.this).setAdType(acAd.getType());
				BLXITIUtil.xitiUtil(ACAdView.this).setAdId(String.valueOf(acAd.getListId()));
				BLXITIUtil.xitiUtil(ACAdView.this).setLanguage(acAd.getLanguage());
				
				// Seller type is pro only when the company flag is exactly "1"; null or any other
				// value counts as private.
				if (acAd.getCompanyAd() != null && !acAd.getCompanyAd().equals("null") && acAd.getCompanyAd().equals("1"))
					BLXITIUtil.xitiUtil(ACAdView.this).setSellerType("pro");
				else
					BLXITIUtil.xitiUtil(ACAdView.this).setSellerType("private");
				BLXITIUtil.xitiUtil(ACAdView.this).sendTag("category."+acAd.getCategoryId(),"adview");
				
				SelvevikApplication.sendGAScreenView("Ad view");

				/**
				 * Creating the hash table for title subview
				 */
				// Subject
				if (acAd.getSubject() != null && !acAd.getSubject().equals(""))
				{
					title.put(1, acAd.getSubject());
				}
				// Price
				if (acAd.getPrice() != null && !acAd.getPrice().equals(""))
				{
					// Price is built as HTML: bold, red while lowered with an old price, with
					// optional prefix and suffix; price 500 lowered from 700 gives bold red 500,
					// then the localized before text and (700).
					String price_value = "<b>";
					if (acAd.getPriceLowered() == 1 && acAd.getOldPrice() != null && !acAd.getOldPrice().equals(""))
						price_value += "<font color=red>";

					if(acAd.getPricePrefix() != null && acAd.getPricePrefix().length() > 0)
						price_value += " "+acAd.getPricePrefix()+" ";
					price_value += acAd.getPrice();
				
	
					if (acAd.getPriceLowered() == 1 && acAd.getOldPrice() != null && !acAd.getOldPrice().equals(""))
						price_value += "</font> "+getString(R.string.ad_view_text_before)+" ("+acAd.getOldPrice()+")";
					if(acAd.getPriceSuffix() != null && acAd.getPriceSuffix().length() > 0)
						price_value += " "+acAd.getPriceSuffix()+" ";
					price_value+="</b>";
					
					information.add(new BasicNameValuePair(getString(R.string.ad_view_text_price), price_value));
				
				}
				
				// Name of seller
				if (acAd.getName() != null)
				{
					// Added whenever the name is non-null, even when it is empty.
					information.add(new BasicNameValuePair(getString(R.string.ad_view_text_of), "<b>" + acAd.getName() + "</b>"));
					
				}
				// Category
				if (acAd.getCategoryName() != null && !acAd.getCategoryName().equals("") )
				{
					// The type letter is turned into display text by getAdTypeName; unknown
					// letters give empty text.
					information.add(new BasicNameValuePair(getString(R.string.ad_view_text_category), "<b>" + acAd.getCategoryName() + ", " + getAdTypeName(acAd.getType()) + "</b>"));
				}
				// Region / Area
				if (!acAd.shouldHideAddress() && acAd.getArea() != null && !acAd.getArea().equals(""))
				{
					// Shown only when the ad allows its address and has a non-empty area.
					information.add(new BasicNameValuePair(getString(R.string.ad_view_text_region_city), "<b>" + acAd.getRegion() + ", " + acAd.getArea() +"</b>"));
				} 

				//There are bunch of parameters. These are manipulated to display in the list.
				if (acAd.getParameters() != null)
				{
					// Parameters with id area are skipped, as the area already appears in the
					// region row; others need a label and a non-empty value and are shown bold
					// with their suffix.
					for(int i = 0; i < acAd.getParameters().size();i++)
					{
						if (!acAd.getParameters().get(i).getId().equals("area"))
						{
							if (acAd.getParameters().get(i).getLabel() != null && acAd.getParameters().get(i).getValue() != null && acAd.getParameters().get(i).getValue().length() > 0)
							{
									information.add(new BasicNameValuePair(acAd.getParameters().get(i).getLabel(),
																						"<b>" + acAd.getParameters().get(i).getValue() + " " + acAd.getParameters().get(i).getSuffix() + "</b>"));
							}
						}
					}
				}
				/**
				 * Creating the list for description view
				 */
				if (acAd.getBody() != null && !acAd.getBody().equals(""))
				{
					// The body is added only when non-empty, so description stays empty otherwise.
					description.add(acAd.getBody());
				}

			}
			/**
			 * Adding the sections of the ad view to the adapter
			 */
			
			adapter.addSection(null, new ACAdTitleAdapter(
					ACAdView.this,
					acAd,
					previousAdButtonListener,
					nextAdButtonListener));
			
			/**
			 * @description 
			 * Image gallery, if the ad has images
			 */
			if (acAd != null) 
			{
				// Kept in a field so onActivityResult can move the gallery's selected image.
				if(acAd.getImages() != null && acAd.getImages().size() > 0)
				{
				acAdGalleryAdapter = new ACAdGalleryAdapter(ACAdView.this, acAd, galleryOnItemClickListener);
				adapter.addSection(null, acAdGalleryAdapter);
				}
			}
			
			// Display information if present.
			if (information.size() > 0)
			{
				// The company flag is passed along with the pairs to the information adapter.
				adapter.addSection("", new ACAdInfoParametersAdapter(
						ACAdView.this,
						R.layout.ad_view_info,
						information, acAd.getCompanyAd()));
			}
			
			// Display description if present.
			if (description.size() > 0)
			{
				adapter.addSection("",
						new ACAdInfoAdapter(
								ACAdView.this,
								R.layout.ad_view_info,
								description));
			}
			
			// The menu buttons section is added for every ad, even when acAd is null.
			adapter.addSection("", new ACAdMenuButtonsAdapter(
					ACAdView.this,
					acAd));
			
			if (acAd != null && acAd.getCompanyAd() != null)
			{
				if (!acAd.getCompanyAd().equals("1")) 
					{adapter.addSection(
							"", 
							new ACAdMenuEditAdButtonAdapter(
									ACAdView.this,
									acAd));
					}
			}

			// Taken before the related-ads section is added, so it counts only the rows of the
			// ad's own sections.
			sectionItems = adapter.getCount();
			
			if (acAdsDataSet != null)
			{

				if(acAdsDataSet.getAds() != null && acAdsDataSet.getAds().size() > 0)
				{
					// Added only when the shared related-ads set has at least one ad.
					adapter.addSection(
							"",
							new ACAdsListOthersHaveAlsoLookedAtAdapter(
									ACAdView.this,
									acAdsDataSet.getAds()));
				}
			}
			setListAdapter(adapter);
			
			/**
			 * Register the onScroll listener
			 * the view
			 */
			
			getListView().setOnScrollListener(ACAdView.this);
			progressDialog.dismiss();
			// previous_list_view_check is a shared counter; at 1 this list becomes last_list_view,
			// the list the related-ads navigation replays clicks on, and lowering it stops later
			// instances from replacing it.
			if(ref.previous_list_view_check == 1)
			{
				last_list_view = getListView();
				ref.previous_list_view_check--;
			}

			/**
			 * 
			 * Too few sections means the ad
			 * could not be loaded.
			 */
			 if(adapter.getCount() <= 2)
		        {
				 // A total of two rows or fewer is treated as a failed load; OK only closes the
				 // dialog and leaves the screen open.
				 Dialog dlg = new AlertDialog.Builder(ACAdView.this)
					.setIcon(null)
					.setTitle(R.string.dialog_title_error)
					.setMessage(R.string.dialog_alert_failed_to_load_ad_message)
					.setNegativeButton(R.string.dialog_button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
										int which) {
										}
									}).create();
									dlg.show();

		        }
		}
	
	};
	
	/**
	 * Maps the one-letter codes s, h, u and k to the string resources of the same names; any other
	 * code, such as "x", gives an empty string, and a null code throws.
	 */
	public String getAdTypeName(String adtype) {
		String typeName = "";
		if (adtype.equals("s"))
			typeName = getString(R.string.s);
		else if (adtype.equals("h"))
			typeName = getString(R.string.h);
		else if (adtype.equals("u"))
			typeName = getString(R.string.u);
		else if (adtype.equals("k"))
			typeName = getString(R.string.k);
		return typeName;
	}

}
