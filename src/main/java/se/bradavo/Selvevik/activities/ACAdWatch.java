/*
 * Shows two lists in one ViewSwitcher, the user's saved searches ("watches") and saved ads, and
 * two buttons switch between them. Each list has a footer ViewSwitcher that holds a load button
 * and a progress row. Clicking the load button shows the progress row and starts a thread. The
 * thread fetches from the ad-watch REST API with the id stored in shared preferences, then
 * messages a Handler that fills the adapter and either removes the footer or shows the button
 * again. onResume and the tab buttons clear the visible list and click its footer to reload it. A
 * long press opens a Show/Delete dialog; a delete calls the API and then reloads, gated by
 * counters in ACReferences.
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

import se.bradavo.Selvevik.adapters.ACAdWatchListAdapter;
import se.bradavo.Selvevik.adapters.ACAdsListAdapter;
import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.ACRESTClient;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACAdWatchListItem;
import se.bradavo.SelvevikCore.datasets.ACAdsDataSet;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

/**
 * Implements OnScrollListener only so the saved-ads list can register this activity; both scroll
 * callbacks are empty, so further rows load only through the footer button.
 */
public class ACAdWatch extends Activity implements AbsListView.OnScrollListener {




	 /**
	  * Filled on the watches thread by footerListener and passed to the adapter by handler. Row
	  * clicks and the context-menu dialog index into it by row position or id, so it must stay in
	  * the same order as the adapter's rows.
	  */
	 public ArrayList<ACAdWatchListItem>acAdWatchListArrayList;
	 /**
	  * Set to 1 before each ACAdWatchListView launch and passed as an extra; savedAdsHandler
	  * increments it after each non-empty saved-ads load.
	  */
	 int ad_watch_list_view_page=1;
	 ACTNSSIFOHelper acTNSSIFOHelper;
	 /**
	  * Raw reply of the watch-list request, written and parsed on the watches thread.
	  */
	 JSONArray jsonArray;
	 /**
	  * Used as the SharedPreferences file name; the key read from that file is the same text
	  * written as a literal.
	  */
	 public static final String PREFS_NAME = "watch_unique_id";
	 /**
	  * Read in onCreate and again at the start of each load, so an id stored after the activity
	  * was created is still used. Empty when none is stored. It is appended to the watch URLs as
	  * it is.
	  */
	 String watch_unique_id;
	 
	 /**
	  * Row ids captured when a long press opens the dialog, kept in fields because the dialog's
	  * click handler runs later.
	  */
	 int adWatchItemSelected,savedAdItemSelected;
	 
	 /**
	  * Button 
	  */
	 Button button_watches,button_saved_ads,footer,savedAdsFooter;
	 
	 /**
	  * ViewSwitcher
	  */
	 ViewSwitcher view_switcher;
	 /**
	  * Footer switchers. Child 0 is the load button and child 1 the progress row, so showNext
	  * shows progress when a load starts and showPrevious brings the button back when it ends.
	  */
	 private ViewSwitcher switcher,savedAdsSwitcher;
	 
	 /**
	  * ListView
	  */
	 ListView list_view_watches;
	 /**
	  * Static, so one reference is shared by every instance of this activity and can be reached
	  * from other classes; each onCreate replaces it.
	  */
	 public static ListView list_view_saved_ads;
	 
	 // dataset 2
	 public ArrayList<ACListAd> acAdsArrayList;
	 /**
	  * Last saved-ads result, written by savedAdsThread and read by savedAdsHandler on the UI
	  * thread; set to null when the id reply is empty or null.
	  */
	 public ACAdsDataSet acAdsExtraDataSet;
	 
	 //adapter
	 private ACAdsListAdapter ads_adapter;
	 /**
	  * Both adapters start empty and receive rows only through the handlers' addWatches and addAds
	  * calls.
	  */
	 private ACAdWatchListAdapter ad_watch_list_adapter;
	 
	 //Threads
	 Thread background,savedAdsThread;
	 
	 /**
	  * Builds both lists, their footers and listeners but fetches nothing. The first load comes
	  * from onResume, which clicks the footer of the list the ViewSwitcher shows, the watches list
	  * at first.
	  */
	 @Override
	 protected void onCreate(Bundle icicle) {
	 	super.onCreate(icicle);
	 	setContentView(R.layout.ad_watch);
	 	acTNSSIFOHelper=new ACTNSSIFOHelper();
	 	
	 	//shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		watch_unique_id = settings.getString("watch_unique_id", "");
	 	
	 	/**
		 * Initializing
		 */
		button_watches=(Button)findViewById(R.id.ad_watch_button_watches);
		// The watches tab starts styled as selected, which matches the ViewSwitcher showing its
		// first child, the watches list added below.
		button_watches.setOnClickListener(button_watches_listener);
		button_watches.setBackgroundResource(R.drawable.new_ad_watch_left_button_selected_patch);
		button_watches.setTextColor(Color.WHITE);
		button_watches.setTypeface(null,Typeface.BOLD);
		
		button_saved_ads=(Button)findViewById(R.id.ad_watch_button_saved_ads);
		button_saved_ads.setOnClickListener(button_saved_ads_listener);
		button_saved_ads.setBackgroundResource(R.drawable.new_ad_watch_right_button_unselected_patch);
		button_saved_ads.setTextColor(Color.BLACK);
		button_saved_ads.setTypeface(null,Typeface.NORMAL);
		
		view_switcher=(ViewSwitcher)findViewById(R.id.ad_watch_view_switcher);
		
		list_view_watches=(ListView)View.inflate(ACAdWatch.this, R.layout.ad_watch_list, null);
		acAdWatchListArrayList=new ArrayList<ACAdWatchListItem>();
		
		//footer
		switcher=new ViewSwitcher(ACAdWatch.this);
		footer = (Button)View.inflate(ACAdWatch.this, R.layout.no_ad_watches, null);
		footer.setOnClickListener(footerListener);
		footer.setId(1);

		// Progress row shown in the footer while a load runs.
		View progressBarFooter = View.inflate(ACAdWatch.this, R.layout.loading_footer, null);
		progressBarFooter.setClickable(false);
		progressBarFooter.setId(2);
		// The empty listener makes taps on the progress row do nothing while a load is in
		// progress.
		progressBarFooter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { } });

		switcher.addView(footer);
		switcher.addView(progressBarFooter);

		// Footers are added before setAdapter. On older Android versions ListView accepts a footer
		// only before the adapter is set; later calls re-add footers that a finished load removed.
		list_view_watches.addFooterView(switcher);
		

		// The adapter gets its own empty list rather than acAdWatchListArrayList; rows reach it
		// only through addWatches.
		ad_watch_list_adapter=new ACAdWatchListAdapter(ACAdWatch.this, R.layout.ad_watch_list_row, new ArrayList<ACAdWatchListItem>());
		list_view_watches.setAdapter(ad_watch_list_adapter);
		list_view_watches.setOnItemClickListener(list_view_watches_on_item_click_listener);
		list_view_watches.setOnItemSelectedListener(watchesOnItemSelectedListener);
		list_view_watches.setAnimationCacheEnabled(false);
		list_view_watches.setScrollingCacheEnabled(false);
		// The order of addView decides the ViewSwitcher's child order, watches at 0 and saved ads
		// at 1. With two children, showNext toggles between them.
		view_switcher.addView(list_view_watches);
		
		//Saved Ads
		list_view_saved_ads=(ListView)View.inflate(ACAdWatch.this, R.layout.saved_ads_list, null);
		savedAdsSwitcher=new ViewSwitcher(ACAdWatch.this);
		savedAdsFooter = (Button)View.inflate(ACAdWatch.this, R.layout.ad_watch_saved_ads_load_more_button, null);
		savedAdsFooter.setOnClickListener(savedAdsFooterListener);
		savedAdsFooter.setId(3);

		View savedAdsProgressFooter = View.inflate(ACAdWatch.this, R.layout.loading_footer, null);
		savedAdsProgressFooter.setClickable(false);
		savedAdsProgressFooter.setId(4);
		savedAdsProgressFooter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { } });

		savedAdsSwitcher.addView(savedAdsFooter);
		savedAdsSwitcher.addView(savedAdsProgressFooter);

		list_view_saved_ads.addFooterView(savedAdsSwitcher);
		
		ads_adapter=new ACAdsListAdapter(ACAdWatch.this, new ArrayList<ACListAd>());
		list_view_saved_ads.setAdapter(ads_adapter);
		list_view_saved_ads.setOnItemClickListener(list_view_saved_ads_on_item_click_listener);
		list_view_saved_ads.setOnScrollListener(this);
		list_view_saved_ads.setOnItemSelectedListener(savedAdsOnItemSelectedListener);
		view_switcher.addView(list_view_saved_ads);
		list_view_saved_ads.setAnimationCacheEnabled(false);
		list_view_saved_ads.setScrollingCacheEnabled(false);

		// Registering both lists makes a long press call onCreateContextMenu with that list as v.
		registerForContextMenu(list_view_watches);
		registerForContextMenu(list_view_saved_ads);
		
	 }

	 
	 
	 /****************************************************************************
	  * 																		 *			
	  *								Xiti Tag									 *
	  *																			 *
	  ****************************************************************************/
	 private void xitiTag(String page_name){
		 
		 // Each call gets BLXITIUtil.xitiUtil for this activity and sets page type and language
		 // before the tag is sent under "favourites" with the given page name.
		 BLXITIUtil.xitiUtil(ACAdWatch.this).setPageType("others");
		    BLXITIUtil.xitiUtil(ACAdWatch.this).setLanguage(BLEnvironment.LANG);
		    BLXITIUtil.xitiUtil(ACAdWatch.this).sendTag("favourites", page_name);
	 }
	 
	 
	 /****************************************************************************
	  * 																		 *			
	  *								OnKeyDown									 *
	  *																			 *
	  ****************************************************************************/
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			// Back switches the host tab to index 1 instead of closing this screen.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				
				ACMain.tabHost.setCurrentTab(1);

			}
			// Returns false for every key, so this method reports no key as handled.
			return false;

	 }
	 
	 /****************************************************************************
	  * 																		 *			
	  *								Resume Previous Page						 *
	  *																			 *
	  ****************************************************************************/
	 protected void onResume() {
		    
		    super.onResume();
		    
		    
		    // Reloads whichever list is showing each time the activity comes to the front, and
		    // sends that tab's page messages. The steps run in this order: restyle the tabs,
		    // re-add the footer if a finished load removed it, clear the adapter, then
		    // performClick to start the fetch.
		    if(list_view_saved_ads == view_switcher.getCurrentView()){
				button_watches.setBackgroundResource(R.drawable.new_ad_watch_left_button_unselected_patch);
				button_watches.setTextColor(Color.BLACK);
				button_watches.setTypeface(null,Typeface.NORMAL);
				
				button_saved_ads.setBackgroundResource(R.drawable.new_ad_watch_right_button_selected_patch);
				button_saved_ads.setTextColor(Color.WHITE);
				button_saved_ads.setTypeface(null,Typeface.BOLD);
				
				acTNSSIFOHelper.sendSavedAdsListMessage();
				xitiTag("favourites.ads");
				// A non-empty load removes the footer, so it must be put back first or the
				// progress row and load button would not appear under the list.
				if(list_view_saved_ads.getFooterViewsCount()==0){
					list_view_saved_ads.addFooterView(savedAdsSwitcher);
				}
				ads_adapter.removeAds();
				savedAdsFooter.performClick();
			}
			else if(list_view_watches == view_switcher.getCurrentView()){
				button_watches.setBackgroundResource(R.drawable.new_ad_watch_left_button_selected_patch);
				button_watches.setTextColor(Color.WHITE);
				button_watches.setTypeface(null,Typeface.BOLD);
				
				button_saved_ads.setBackgroundResource(R.drawable.new_ad_watch_right_button_unselected_patch);
				button_saved_ads.setTextColor(Color.BLACK);
				button_saved_ads.setTypeface(null,Typeface.NORMAL);
				
				acTNSSIFOHelper.sendAdWatchListMessage();
				xitiTag("favourites.searches");
				if(list_view_watches.getFooterViewsCount()==0){
					list_view_watches.addFooterView(switcher);
				}
				ad_watch_list_adapter.removeWatches();
				footer.performClick();
			}
		    
		    
	 }
	 
	

	 /****************************************************************************
	  * 																		 *			
	  *								On Item Selected							 *
	  *																			 *
	  ****************************************************************************/
	  protected AdapterView.OnItemSelectedListener watchesOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		 // Selection callbacks for both lists do nothing.
		 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    }
		 public void onNothingSelected(AdapterView<?> arg0) {
		    }
	  };
	  
	  protected AdapterView.OnItemSelectedListener savedAdsOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
			 public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    }
			 public void onNothingSelected(AdapterView<?> arg0) {
			    }
		  };
	 
	 
	 /****************************************************************************
	  * 																		 *			
	  *					Menu on Long Press between Ads & Watches 				 *
	  *																			 *
	  ****************************************************************************/
	  public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			// Adds no items to the ContextMenu. An AlertDialog with Show and Delete entries is
			// built and shown instead, for the list that was long-pressed.
			if(v==list_view_watches){
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
				// The row id is cast to int and later used as an index into
				// acAdWatchListArrayList.
				adWatchItemSelected = (int) info.id;
				
				String[] menuItems = {getString(R.string.ad_watch_long_press_menu_show), getString(R.string.ad_watch_long_press_menu_delete)};
				
				ArrayAdapter<String> menuArrayAdapter = new ArrayAdapter<String>(ACAdWatch.this,R.layout.default_list_row_black_text, menuItems);
			
				Dialog dialog = new AlertDialog.Builder(ACAdWatch.this)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setTitle(R.string.ad_watch_long_press_menu_title)
					.setAdapter(menuArrayAdapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// Read once before the switch because both options need the watch's
							// query id. The final local lets the update thread use it.
							final String query_watch_id = acAdWatchListArrayList.get(adWatchItemSelected).getWatchQueryId();
							
							switch (which) {
							case 0:{
								
								// Show opens the search results with the same extras as a normal
								// row click and the page reset to 1.
								Intent intent=new Intent(ACAdWatch.this, ACAdWatchListView.class);
								intent.putExtra("categoryId", acAdWatchListArrayList.get(adWatchItemSelected).getCategory());
								intent.putExtra("query_string", acAdWatchListArrayList.get(adWatchItemSelected).getQueryString());
								intent.putExtra("watch_query_id", acAdWatchListArrayList.get(adWatchItemSelected).getWatchQueryId());
								ad_watch_list_view_page=1;
								intent.putExtra("ad_watch_list_view_page", ad_watch_list_view_page);
								startActivity(intent);


								// The update request runs on its own thread after the results
								// screen is started; its reply is ignored and any failure is only
								// printed.
								Thread post = new Thread(new Runnable() {
							      public void run() {
							    	  try {

											ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL+"update?watch_unique_id="+watch_unique_id+"&query_id="+query_watch_id);
											
										} catch (Throwable t) {
											t.printStackTrace();		
											
										}
							    	 
							      }
							    });

							    post.start();

								break;
							}
							case 1:{
								
								// The delete request is made directly in the dialog callback, and
								// its reply decides which toast is shown before the list reloads.
								try {

									// Start to fetch data
									JSONArray watchesJsonArray = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL+"delete?watch_unique_id="+watch_unique_id+"&query_id="+query_watch_id);
									try {
										// Example: a reply whose first object has watch_unique_id
										// "abc" gives the removed toast; a first object without
										// that field, an empty array or null gives the failure
										// toast.
										if (watchesJsonArray != null && watchesJsonArray.length() > 0) {
											// A non-empty watch_unique_id in the first result
											// counts as removed. A null or empty result counts
											// as failed.
											if (!watchesJsonArray.getJSONObject(0).optString("watch_unique_id").equals(""))
												Toast.makeText(ACAdWatch.this, R.string.ad_watch_list_view_toast_ad_watch_removed, Toast.LENGTH_SHORT).show();
											else{
												Toast.makeText(ACAdWatch.this, R.string.ad_watch_list_view_toast_ad_watch_remove_failed, Toast.LENGTH_LONG).show();
											}
										}
										else{
											Toast.makeText(ACAdWatch.this, R.string.ad_watch_list_view_toast_ad_watch_remove_failed, Toast.LENGTH_LONG).show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
								} catch (Exception e) {
									e.printStackTrace();

								}

								// ad_watch_footer_check is a static counter in ACReferences. While
								// it is 0, the first delete always clears and reloads the list and
								// sets it to 1.
								if(ACReferences.ad_watch_footer_check==0){
									ad_watch_list_adapter.removeWatches();
									if(list_view_watches.getFooterViewsCount()==0){
										list_view_watches.addFooterView(switcher);
									}
									footer.performClick();
									ACReferences.ad_watch_footer_check++;
								}
								else{
									// After the first delete, a reload starts only if a watches
									// thread has run and finished, so a delete during a load does
									// not start a second fetch.
									if(background!=null && !background.isAlive()){
										if(list_view_watches.getFooterViewsCount()==0){
											list_view_watches.addFooterView(switcher);
										}
										ad_watch_list_adapter.removeWatches();
										footer.performClick();
									}
								}
								
							  }
							default:
								break;
							}
						}
					})
					.create();
				
				dialog.show();
			}
			else if(v==list_view_saved_ads){
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// Row id saved for the dialog, used below as an index into the adapter's ad list.
				savedAdItemSelected = (int) info.id;
				
				String[] menuItems = {getString(R.string.ad_watch_long_press_menu_show), getString(R.string.ad_watch_long_press_menu_delete)};
				
				ArrayAdapter<String> menuArrayAdapter = new ArrayAdapter<String>(ACAdWatch.this,R.layout.default_list_row_black_text, menuItems);
			
				Dialog dialog = new AlertDialog.Builder(ACAdWatch.this)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setTitle(R.string.ad_watch_long_press_menu_title)
					.setAdapter(menuArrayAdapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:{
								
								// Show opens the ad with the same extras as a normal row click: ad
								// id, position, total count and the saved_ads_list flag 1.
								Intent intent=new Intent(ACAdWatch.this, ACAdView.class);
								intent.putExtra("ad_id",ads_adapter.getAds().get(savedAdItemSelected).getListId());
								intent.putExtra("list_item_position",savedAdItemSelected);
								intent.putExtra("total_ads", ads_adapter.getCount());
								intent.putExtra("saved_ads_list", 1);
								startActivity(intent);

								break;
							}
							case 1:{
								
								try{                    
									
							       		// Only the parameter names are URL-encoded; the id and the
							       		// ad's list id are appended as they are.
							       		String data = URLEncoder.encode("watch_unique_id", "UTF-8") + "=" + watch_unique_id;
							       	    data += "&" + URLEncoder.encode("aid", "UTF-8") + "=" + ads_adapter.getAds().get(savedAdItemSelected).getListId();
								        JSONArray removed = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL+"delete_ad?"+data);   				    
							        
							        // Any reply counts as removed; its content is not read. No reply (the
							        // request failed) shows the failure message.
							        Toast.makeText(ACAdWatch.this, getString(removed != null ? R.string.ad_watch_saved_ads_ad_removed : R.string.dialog_alert_failure_message), Toast.LENGTH_SHORT).show();

								
								}
								catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								// Same gating as for watches. The first delete clicks the footer
								// without clearing the adapter. Later deletes clear and reload
								// only when savedAdsThread exists and has finished.
								if(ACReferences.ad_watch_footer_check2==0){
									savedAdsFooter.performClick();
									ACReferences.ad_watch_footer_check2++;
								}
								else{
									if(savedAdsThread!=null && !savedAdsThread.isAlive()){
										if(list_view_saved_ads.getFooterViewsCount()==0){
											list_view_saved_ads.addFooterView(savedAdsSwitcher);
										}
										ads_adapter.removeAds();
										savedAdsFooter.performClick();
									}
								}
							  }
							default:
								break;
							}
						}
					})
					.create();
				
				dialog.show();
			}

	 }

	  

	 /****************************************************************************
	  * 																		 *			
	  *								OnClick Listener							 *
	  *																			 *
	  ****************************************************************************/
	 /**
	  * Watches OnClick Listener
	  */
	 protected  View.OnClickListener button_watches_listener = new View.OnClickListener() {
			
			
			
			public void onClick(View v) {
				
				// Acts only when the saved-ads list is showing, so a click on the tab that is
				// already selected changes nothing. With two children, showNext here moves back to
				// the watches list.
				if(list_view_saved_ads == view_switcher.getCurrentView()){
					acTNSSIFOHelper.sendAdWatchListMessage();
					xitiTag("favourites.searches");
					view_switcher.showNext();
					
					button_watches.setBackgroundResource(R.drawable.new_ad_watch_left_button_selected_patch);
					button_watches.setTextColor(Color.WHITE);
					button_watches.setTypeface(null,Typeface.BOLD);
					
					button_saved_ads.setBackgroundResource(R.drawable.new_ad_watch_right_button_unselected_patch);
					button_saved_ads.setTextColor(Color.BLACK);
					button_saved_ads.setTypeface(null,Typeface.NORMAL);
					
					// v is the clicked button, so it never equals the list and the footer is
					// re-added, the adapter cleared and the list reloaded on each switch.
					if(v!=list_view_watches){
						if(list_view_watches.getFooterViewsCount()==0){
							list_view_watches.addFooterView(switcher);
						}
						
						ad_watch_list_adapter.removeWatches();
						footer.performClick();
					}
				}

				
			}
		};
		
		/**
		 * Saved Ads OnClick Listener
		 */
		protected  View.OnClickListener button_saved_ads_listener = new View.OnClickListener() {
			
			
			
			public void onClick(View v) {
				
				// Acts only when the watches list is showing; showNext then moves to the saved-ads
				// list.
				if(list_view_watches == view_switcher.getCurrentView()){
					acTNSSIFOHelper.sendSavedAdsListMessage();
					xitiTag("favourites.ads");
					view_switcher.showNext();
					
					button_watches.setBackgroundResource(R.drawable.new_ad_watch_left_button_unselected_patch);
					button_watches.setTextColor(Color.BLACK);
					button_watches.setTypeface(null,Typeface.NORMAL);
					button_saved_ads.setBackgroundResource(R.drawable.new_ad_watch_right_button_selected_patch);
					button_saved_ads.setTextColor(Color.WHITE);
					button_saved_ads.setTypeface(null,Typeface.BOLD);
					
					// While the shared counter ad_watch_footer_check2 is still 0, the footer is
					// clicked without clearing the adapter or re-adding the footer, and the
					// counter is set to 1. The delete path uses the same counter.
					if(ACReferences.ad_watch_footer_check2==0){
						savedAdsFooter.performClick();
						ACReferences.ad_watch_footer_check2++;
					}

					else if(v!=list_view_saved_ads){
						if(list_view_saved_ads.getFooterViewsCount()==0){
							list_view_saved_ads.addFooterView(savedAdsSwitcher);
						}
						ads_adapter.removeAds();
						savedAdsFooter.performClick();
					}
				}

				
			}
		};
		
		/****************************************************************************
		  * 																		 *			
		  *				OnItem Click Listener for Watch and Saved Ads List		 *
		  *																			 *
		  ****************************************************************************/
		
		 /**
		  * Watch List
		  */
		 protected AdapterView.OnItemClickListener list_view_watches_on_item_click_listener = new AdapterView.OnItemClickListener() {

		    	
		    	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
		    			    
		    			// The loop matches only the row that equals position, so at most one
		    			// screen is opened. A position at or past the size of
		    			// acAdWatchListArrayList, or past the last visible row, does nothing.
		    			for(int row = 0;row<=list_view_watches.getLastVisiblePosition();row++){
		    				
		    				// Fetch Watch Item
		    				if(row==position && position<acAdWatchListArrayList.size()){

		    					// Final so the update thread below can read it after this method
		    					// returns.
		    					final String query_watch_id= acAdWatchListArrayList.get(position).getWatchQueryId();
		    					Intent intent=new Intent(ACAdWatch.this, ACAdWatchListView.class);
								intent.putExtra("categoryId", acAdWatchListArrayList.get(position).getCategory());
								intent.putExtra("query_string", acAdWatchListArrayList.get(position).getQueryString());
								intent.putExtra("watch_query_id", acAdWatchListArrayList.get(position).getWatchQueryId());
								ad_watch_list_view_page=1;
								intent.putExtra("ad_watch_list_view_page", ad_watch_list_view_page);
								startActivity(intent);


								// Same fire-and-forget update request as the dialog's Show option;
								// its reply is ignored.
								Thread post = new Thread(new Runnable() {
							      public void run() {
							    	  try {

											ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL+"update?watch_unique_id="+watch_unique_id+"&query_id="+query_watch_id);
											
										} catch (Throwable t) {
											t.printStackTrace();		
											
										}
							    	 
							      }
							    });

							    post.start();

								break;
		    				}

		    			}
		    		
		    	}
			};
		
		
			/**
			 * Saved Ads List
			 */
			 protected AdapterView.OnItemClickListener list_view_saved_ads_on_item_click_listener = new AdapterView.OnItemClickListener() {

			    	
			    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			    			    
			    			// Same single-match loop as the watches list. The ad is taken from the
			    			// adapter's own list, so position refers to the rows as shown.
			    			for(int row = 0;row<=list_view_saved_ads.getLastVisiblePosition();row++){
			    				if(row!=position){
		    						continue;
		    					}
			    				else{
			    					Intent intent=new Intent(ACAdWatch.this, ACAdView.class);
			    					intent.putExtra("ad_id",ads_adapter.getAds().get(position).getListId());
			    					intent.putExtra("list_item_position",position);
		    						intent.putExtra("total_ads", ads_adapter.getCount());
		    						intent.putExtra("saved_ads_list", 1);
		    						startActivity(intent);
			    					
			    					break;
			    				}
			    				
			    			}
			    		
			    	}
				};
				
				
			
				

	 
	 /****************************************************************************
	  * 																		 *			
	  *								Loading footer for Listview					 *
	  *																			 *
	  ****************************************************************************/
	 /**
	  * Watches footer OnClick Listener
	  */
	 protected  View.OnClickListener footerListener = new View.OnClickListener() {

			
			public void onClick(View v) {

				// Reading the id again here lets a watch saved elsewhere since onCreate be listed.
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				watch_unique_id = settings.getString("watch_unique_id", "");
				
				
				// Shows the progress row before the thread starts; handler brings the button back
				// when the thread ends.
				switcher.showNext();
				background=new Thread(new Runnable() {
					public void run() {
						try {

							// The reply is expected to be an array whose first element is an
							// object, whose values are watch objects under arbitrary keys.
							jsonArray = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL+"list?watch_unique_id="+watch_unique_id);
							
							try {

								// On a null reply acAdWatchListArrayList is not cleared, and
								// handler adds whatever it already holds to the adapter.
								if(jsonArray!=null){
									acAdWatchListArrayList.clear();
									Iterator iterator = jsonArray.getJSONObject(0).keys();
							       
							        // Runs once per key of the first object; hasNext keeps the
							        // loop from going past the iterator.
							        for (int i = 0; i < jsonArray.getJSONObject(0).length(); i++) {
							            if (iterator.hasNext()) {
							                String jsonKey = (String)iterator.next();
							                ACAdWatchListItem acAdWatchListItem = new ACAdWatchListItem();
							                
							                    // Each field is copied only when optString gives a
							                    // non-empty value, so a missing or empty field
							                    // leaves the item's default.
							                    if(!jsonArray.getJSONObject(0).getJSONObject(jsonKey).optString("watch_query_id").equals(""))
							                    	acAdWatchListItem.setWatchQueryId(jsonArray.getJSONObject(0).getJSONObject(jsonKey).getString("watch_query_id"));
							                    
							                    if(!jsonArray.getJSONObject(0).getJSONObject(jsonKey).optString("query_string").equals("")){
							                    	// Query strings arrive URL-encoded and are decoded
							                    	// as ISO-8859-1 before being stored.
							                    	String query_string=URLDecoder.decode(jsonArray.getJSONObject(0).getJSONObject(jsonKey).getString("query_string"), "ISO-8859-1");
							                    	acAdWatchListItem.setQueryString(query_string);
							                    	
							                    	String quertyString=acAdWatchListItem.getQueryString();
							                    	
							                    	// category is the value of the last "c=" (or "cg=") parameter
							                    	if(quertyString.contains("c=")){
							                    		
							                    		// Example: "q=bike&c=2040&w=1" gives "2040&w=1"
							                    		// after the last "c=", then the cut at the first "&"
							                    		// leaves "2040". Without a trailing "&" the rest of
							                    		// the string is kept.
							                    		int idx = quertyString.lastIndexOf("c=");
							                    	    quertyString=quertyString.substring(idx+2, quertyString.length());					                    	
								 	                    int idx2 = quertyString.indexOf("&");
								 	                    if(idx2>=0)
								                	    	quertyString=quertyString.substring(0, idx2);

							                    		acAdWatchListItem.setCategory(quertyString);
							                    	}
							                    	else if(quertyString.contains("cg=")){
							                    		// Only reached when the text "c=" is absent.
							                    		// Example: "cg=3000&q=x" gives "3000".
							                    		quertyString=acAdWatchListItem.getQueryString();
							                    		int idx = quertyString.lastIndexOf("cg=");
							                    	    quertyString=quertyString.substring(idx+3, quertyString.length());					                    	
								 	                    int idx2 = quertyString.indexOf("&");
								 	                    if(idx2>=0)
								                	    	quertyString=quertyString.substring(0, idx2);
							                    		acAdWatchListItem.setCategory(quertyString);							                    		
							                    	}
							                    	else{
							                    		// With neither parameter present, the category is
							                    		// "0".
							                    		acAdWatchListItem.setCategory("0");
							                    	}
							                    	
							                    }
							                    
							                    if(!jsonArray.getJSONObject(0).getJSONObject(jsonKey).optString("new_ads").equals(""))
							                    	acAdWatchListItem.setNewAds(jsonArray.getJSONObject(0).getJSONObject(jsonKey).getString("new_ads"));
							                    
							                    if(!jsonArray.getJSONObject(0).getJSONObject(jsonKey).optString("title_full").equals("")){
							                    	acAdWatchListItem.setTitleFull(jsonArray.getJSONObject(0).getJSONObject(jsonKey).getString("title_full"));
							                    }		                    
							  
							                    if(!jsonArray.getJSONObject(0).getJSONObject(jsonKey).optString("last_view").equals(""))
							                    	acAdWatchListItem.setLastView(jsonArray.getJSONObject(0).getJSONObject(jsonKey).getString("last_view"));
							                    
							                    if(!jsonArray.getJSONObject(0).getJSONObject(jsonKey).optString("result_size").equals(""))
							                    	acAdWatchListItem.setResultSize(jsonArray.getJSONObject(0).getJSONObject(jsonKey).getString("result_size"));

							                    
							                    // Added even when every field was empty, so each key
							                    // gives one row.
							                    acAdWatchListArrayList.add(acAdWatchListItem);

							            }
							        }
									
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							

						} catch (Throwable t) {
							t.printStackTrace();
						}

						// Sent after the try/catch, so the footer leaves the progress state even
						// when the fetch or parsing failed.
						handler.sendMessage(handler.obtainMessage());
					}
				});
				isRunning=true;
				background.start();

			}
		};
		
		/**
		 * Saved Ads Push
		 */
		protected  View.OnClickListener savedAdsFooterListener = new View.OnClickListener() {

			
			public void onClick(View v) {

				
				// Two requests run in a row: list_ads returns the saved ad ids, then fetchExtraAds
				// looks up those ads. savedAdsHandler is messaged at the end whether or not they
				// succeeded.
				savedAdsSwitcher.showNext();
				savedAdsThread=new Thread(new Runnable() {
					public void run() {
						try {

							SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
							watch_unique_id = settings.getString("watch_unique_id", "");
							HashMap<String, Object> getParameters = new HashMap<String, Object>();
							
							// Starts as an empty array, so when no id is stored no request is made
							// and the else branch clears the data set. It is local: the watches
							// thread reads the jsonArray field.
							JSONArray jsonArray=new JSONArray();
							if(!watch_unique_id.equals("")){
					       		String data = URLEncoder.encode("watch_unique_id", "UTF-8") + "=" + watch_unique_id;
					       	    jsonArray = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL+"list_ads?"+data);
							}
							
							
							if(jsonArray!=null && jsonArray.length()>0){
								
								String saved_ads_ids="";
						    	// Joins the ids with commas and no trailing comma. Example: [11,
						    	// 22, 33] gives "11,22,33", sent as q = "id:11,22,33".
						    	for(int i=0;i<(jsonArray.length());i++){
							    	if (i != (jsonArray.length() -1)) {
							    		saved_ads_ids =	saved_ads_ids + jsonArray.get(i)+",";
							    	}
									else {
										saved_ads_ids =	saved_ads_ids +jsonArray.get(i);
									}
								}
							         	 
								
								getParameters.put("q", "id:"+saved_ads_ids);

								// A null result leaves acAdsArrayList as it was; savedAdsHandler
								// then sees a null data set and only brings the button back.
								acAdsExtraDataSet = ACSelvevikConnection.fetchExtraAds(getParameters);
								if(acAdsExtraDataSet!=null){
									acAdsArrayList=acAdsExtraDataSet.getAds();
								}	
							}
							else{
								// No saved ads or no reply. With null data, savedAdsHandler only restores
								// the load button and leaves the rows already in the adapter.
								acAdsExtraDataSet=null;
								acAdsArrayList=null;
							}
							

						} catch (Throwable t) {
							t.printStackTrace();
						}

						savedAdsHandler.sendMessage(savedAdsHandler.obtainMessage());
					}
				});
				isSavedAdsRunning=true;
				savedAdsThread.start();

			}
		};
		
		
		
		
		
		 /**
		  * Created during construction on the main thread, so handleMessage runs on the UI thread
		  * and may touch the adapter and views that the worker thread must not touch.
		  */
		 Handler handler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {       	
		        	// A non-empty list adds its rows and removes the footer, so no load button
		        	// remains under a filled list. An empty list only shows the button again so
		        	// the user can retry.
		        	if(acAdWatchListArrayList!=null && acAdWatchListArrayList.size()>0){
		        		
		        		ad_watch_list_adapter.addWatches(acAdWatchListArrayList);
					
						switcher.showPrevious();
						list_view_watches.removeFooterView(switcher);
					

		        	}
		        	else{
		        		switcher.showPrevious();
		        	}

		        }
		    };
		    
		    Handler savedAdsHandler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {       	
		        	// A load counts as a success only when the data set's total is present and is
		        	// neither "" nor "0".
		        	if(acAdsExtraDataSet!=null && acAdsExtraDataSet.getTotal()!=null && !acAdsExtraDataSet.getTotal().equals("") && !acAdsExtraDataSet.getTotal().equals("0")){
		        		
		        		// On success the page counter grows by one, the rows are added and the
		        		// footer is removed. Otherwise only the load button is shown again.
		        		ad_watch_list_view_page++;
		        		
		        		ads_adapter.addAds(acAdsArrayList);
					
						savedAdsSwitcher.showPrevious();
						list_view_saved_ads.removeFooterView(savedAdsSwitcher);
					

		        	}
		        	else{
		        		savedAdsSwitcher.showPrevious();
		        	}

		        }
		    };
		    boolean isRunning=false;
		    boolean isSavedAdsRunning=false;
		    
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
		
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		/**
		 * Saved Ads loading bitmap images
		 * @param bitmap
		 * @param url
		 */
		public void didLoadImage(Bitmap bitmap, String url) {
			 	// Looks only at the rows attached to the saved-ads list and sets the bitmap on the
			 	// first one whose ACViewHolder.image_url equals url. Rows without a tag, or a null
			 	// url, match nothing, and failures are only printed.
			 	int count = list_view_saved_ads.getChildCount();
			 	try {
				    for (int i = 0; i < count; i++) {
				        View view = list_view_saved_ads.getChildAt(i);
				        if (view.getTag() != null) {
				            ACViewHolder holder = (ACViewHolder) view.getTag();
				            if (url != null) {
				                if (url.equals(holder.image_url)) {
				                    holder.icon.setImageBitmap(bitmap);
				                    break;
				                }
				            }   
				        }
				    }
			 	} catch (Exception e) {
					e.printStackTrace();
				}
			}
		
		/**
		 * Reads 16 bytes that start 53 bytes into the icon_selvevik raw resource. If opening or
		 * reading fails, the array is returned with zeros wherever nothing was read.
		 */
		private byte[] getImageByteArray(){
			byte[]img=new byte[16];
			InputStream sizeReference;
			try {
				sizeReference = this.getResources().openRawResource(R.drawable.icon_selvevik);
				sizeReference.skip(53);		
				sizeReference.read(img);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();		
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}	
			return img;
		}
		
		/**
		 * Saved Ads loading bitmap images failed
		 * @param url
		 */
		public void didFailLoadingImage(String url) {
		}
	 
}
