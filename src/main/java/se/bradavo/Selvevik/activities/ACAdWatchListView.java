/*
 * Shows the ads found for one saved watch query, a page at a time, and lets the user delete that
 * watch. onCreate reads the query string and start page from the intent extras. When a network is
 * active, it puts a footer switcher under the list. A tap on its load button flips to the loading
 * view and starts a worker thread that turns the query into request parameters, adds the page as
 * "o" and fetches the ads. When the thread ends it messages the handler, which appends the ads on
 * the UI thread, advances the page and drops the footer after a short page; the options menu sends
 * the delete request with the unique id that onStart reads from preferences.
 */
package se.bradavo.Selvevik.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import se.bradavo.Selvevik.adapters.ACAdsListAdapter;
import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.ACRESTClient;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACAdsDataSet;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

public class ACAdWatchListView extends ListActivity implements AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener {
    /**
     * Result of the most recent fetch, written by the worker thread and read by the handler once
     * its message arrives, and by onListItemClick for the total. An empty query leaves it
     * untouched, so the handler then sees whatever the previous fetch left.
     */
    public ACAdsDataSet acAdsExtraDataSet;  
    /**
     * Ads of the last fetch that returned a data set; the handler appends exactly this list to the
     * adapter.
     */
    public ArrayList<ACListAd> acAdsArrayList;
    
    /**
     * Holds the load button as child 0 and the loading view as child 1, so showNext means loading
     * and showPrevious means idle.
     */
    private ViewSwitcher switcher;
    Bundle bundle;
    public static ACAdsListAdapter ads_adapter;
    String query_string;
    Thread background;
    
    public static ListView listView;
    public static Button footer;
    
    /**
     * Page number sent as parameter "o". It starts from the extra and goes up by one after each
     * fetch whose search total is not "0", so a fetch that returns nothing asks for the same page
     * again.
     */
    int ad_watch_list_view_page;
    boolean isRunning = false;
    /**
     * When this is 1 as a fetch completes, the handler closes the detail screen opened with
     * request code 10 and clicks the row at ACAdView.list_view_position again; this class only
     * reads it and resets it to 0.
     */
    public static int ad_view_more_check = 0;
    /**
     * Set to 1 by listViewOnKeyListener when Enter or D-pad center starts a load. The handler then
     * selects the first new row and resets it, and while it is 1 the key listener starts no
     * further load.
     */
    int footerCheck = 0;
    int firstVisibleChild;
    int lastVisibleChild;
    int adsTotal;
    
    TextView navigationTitle;
    
    ACTNSSIFOHelper acTNSSIFOHelper;
    
    public static final String PREFS_NAME = "watch_unique_id";
    /**
     * Filled in onStart, or empty when nothing is stored; sent with the delete request.
     */
    String watch_unique_id;
    /*
     * handler: Just used to notify you when you've completed whatever
     * work you've spawned the thread to do in the background.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
        	// Runs on the thread that built the activity, after each fetch thread ends. If the
        	// data set is null, only the load button comes back, so the page can be asked again.
        	if( acAdsExtraDataSet != null ){
        		// A search total of "0" means the query matches nothing: the dialog's OK closes
        		// this screen, and the footer is removed so no further page can be asked for.
        		if(acAdsExtraDataSet.getSearchTotal().equals("0")){
                	Dialog dialog = new AlertDialog.Builder(ACAdWatchListView.this)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_info_misspelled_or_no_ads_title)
                    .setMessage(R.string.dialog_info_misspelled_or_no_ads_message2)
                    .setNegativeButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
        	            public void onClick(DialogInterface dialog, int whichButton) {
        	            	dialog.dismiss();   
        	            	finish();
        	            }
        	        })
                    .create();
                	dialog.show();
                    getListView().removeFooterView(switcher);
                	
                }
                else{
                	ad_watch_list_view_page++;
                	// The row count before appending is the index of the first new row, e.g. 20
                	// rows shown gives 20, which the key-triggered selection below jumps to.
                	int currentFirstVisibleItem = ads_adapter.getCount();
                	// Fewer than 20 ads marks the last page, e.g. 13 ads removes the footer, while
                	// a full page of 20 keeps the load button.
                	if( acAdsExtraDataSet.getAds().size() < 20 ){
                		getListView().removeFooterView(switcher);
                	}
                	ads_adapter.addAds(acAdsArrayList);
                	switcher.showPrevious();
                	if(footerCheck == 1)
                		getListView().setSelection(currentFirstVisibleItem);    
                	
                	// check if user selected the ad detail view from watch list  
                	if(ad_view_more_check == 1){
                		// Closes the ACAdView started from onListItemClick with request code 10,
                		// then clicks the same position so onListItemClick opens it again over the
                		// longer list; the row view comes from getView with no recycled view.
                		ACAdWatchListView.this.finishActivity(10);
                		listView.performItemClick(ads_adapter.getView(ACAdView.list_view_position, null, null), 
                				ACAdView.list_view_position, 
                				ACAdView.list_view_position);
                		ad_view_more_check = 0;
                	}
                	footerCheck = 0;
                }
        	}
        	else{
        		switcher.showPrevious();
        	}
        }
    };
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_watch_list_view);
        acTNSSIFOHelper       = ACTNSSIFOHelper.getACTNSSIFOHelper();
        
        Intent intent = getIntent();
        bundle = intent.getExtras();
        // Pairs of the form key=value joined by &, which footerListener splits into request
        // parameters.
        query_string = bundle.getString("query_string");
        ad_watch_list_view_page = bundle.getInt("ad_watch_list_view_page");
        // check for network connection
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Without an active network only an error dialog is shown: switcher stays null, so
        // onWindowFocusChanged never starts a load and this instance sets no adapter.
        if (activeNetInfo != null){
        	switcher = new ViewSwitcher(this);
            // Add button to switcher
            footer = (Button) View.inflate(this, R.layout.btn_loadmore, null);
            footer.setOnClickListener(footerListener);
            // A D-pad center press clicks the button; the listener returns true for every key, so
            // the button consumes all keys while it has focus.
            footer.setOnKeyListener(new View.OnKeyListener(){
    			@Override
    			public boolean onKey(View v, int keyCode, KeyEvent event) {

    				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
    						&& event.getAction() == KeyEvent.ACTION_DOWN){
    					footer.performClick();
    				}
    				return true;
    			}
            });

            
            View view = View.inflate(this, R.layout.loading_footer, null);
            view.setClickable(false);
            view.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    			}
            });
            switcher.addView(footer);
            switcher.addView(view);
            // Add loading view   
            getListView().addFooterView(switcher);
            // Set list adapter.
            ads_adapter = new ACAdsListAdapter(this, new ArrayList<ACListAd>());
            setListAdapter(ads_adapter);

            // Set onscroll listner to the list
            getListView().setOnScrollListener(this);
            getListView().setOnItemSelectedListener(this);
            getListView().setOnKeyListener(listViewOnKeyListener);
        }else {
			Dialog dialog = new AlertDialog.Builder(this)
	        .setIcon(R.drawable.ic_dialog_alert)
	        .setTitle(R.string.dialog_title_error)
	        .setMessage(R.string.dialog_alert_network_failure_message)
	        .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
	            }
	        })
	        .create();
	        dialog.show();
		}
        getListView().setAnimationCacheEnabled(false);
        getListView().setScrollingCacheEnabled(false);
        listView      = getListView();
    }
        
    @Override
    protected void onStart(){
    	super.onStart();
    	acTNSSIFOHelper.sendAdWatchMessageForAdWatch(bundle.getString("categoryId"));
    	/* --------------------------------  
    	 * xiti call
    	 * --------------------------------  
    	 */
    	BLXITIUtil.xitiUtil(this).setPageType("others");
		BLXITIUtil.xitiUtil(this).setLanguage(BLEnvironment.LANG); 
    	BLXITIUtil.xitiUtil(this).sendTag("favourites", "favourites.searches");
    	/* get watch unique id */

    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	watch_unique_id = settings.getString("watch_unique_id", "");
    }
    
    // Starts the first load once the window has focus and nothing is loaded yet
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    	super.onWindowFocusChanged(hasFocus);
    	// acAdsArrayList stays null until a fetch returns ads. Until then, every time the window
    	// gains focus while no fetch is running, the first page is requested by clicking the
    	// footer, if this screen built one.
    	if(hasFocus && acAdsArrayList == null) {
    		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    		// The thread check keeps a second fetch from starting while one is still running.
    		if(activeNetInfo != null && switcher != null && (background == null || !background.isAlive())) {
    			if(footer.getText().length() > 0)
    				footer.performClick();
    		}

    	}

    }
    
    protected View.OnClickListener footerListener = new View.OnClickListener(){
		@Override
		public void onClick(View v)
        {
			// The loading view replaces the button before the thread starts, so the button cannot
			// be tapped again during the fetch.
			switcher.showNext();              
            background = new Thread(new Runnable() {
                public void run() {
                    try{
                    	if( !query_string.equals("") ){
                            HashMap<String, Object> getParameters = new HashMap<String, Object>();
                            String[] splitArray = query_string.split("&");
                            for(int i=0;i<splitArray.length;i++){
                            	// Each pair splits at its first '=', e.g. "q=bike&w=1" gives
                            	// q→bike and w→1. A pair without '=' makes substring throw, and
                            	// the catch below then removes the footer.
                            	getParameters.put(splitArray[i].substring(0,splitArray[i].indexOf("=")), splitArray[i].substring(splitArray[i].indexOf("=")+1,splitArray[i].length()));
                            }                            
                            // Put after the parsed pairs, so the page number replaces any "o" the
                            // query carried.
                            getParameters.put("o", ad_watch_list_view_page);
                            acAdsExtraDataSet = ACSelvevikConnection.fetchAds(ACAdWatchListView.this, getParameters );
                            if( acAdsExtraDataSet != null ){
                            	acAdsArrayList = acAdsExtraDataSet.getAds();
                            }
                    	}
                    }
                    catch (Throwable t) {
						// Views may only be changed on the UI thread, so the footer is removed there.
						runOnUiThread(new Runnable() {
							public void run() {
								getListView().removeFooterView(switcher);
							}
						});
						t.printStackTrace();
					}
                    // Sent after success and after failure alike, so the handler runs once per
                    // click.
                    handler.sendMessage(handler.obtainMessage()); // This will run the fetch ads handler
                }
            });
            isRunning = true;
            background.start();
        }
    };
    
    protected View.OnKeyListener listViewOnKeyListener = new View.OnKeyListener(){
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter or D-pad center loads the next page only when a fetch has run and finished and
			// no key-triggered load is pending. Returning false leaves the list's own key handling
			// in place.
			if( (keyCode == KeyEvent.KEYCODE_ENTER ||
					keyCode == KeyEvent.KEYCODE_DPAD_CENTER ) &&
					background != null
					&& !background.isAlive() 
					&& footerCheck == 0){
					footer.performClick();
					footerCheck++;
				}
			return false;
		}
    };
    
   
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
    
	/*
	 * user events are handled here
	 */
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The loop only matches when position is below the adapter count, so the footer row, whose
		// position equals the count, opens nothing here.
		for(int i=0; i < ads_adapter.getCount(); i++) {
			if( i == position )	{
				Intent intent = new Intent(ACAdWatchListView.this, ACAdView.class);
				// Add ad data
				if( ads_adapter != null && ads_adapter.getAds() != null && ads_adapter.getAds().get(position) != null ){
					intent.putExtra("ad_id", ads_adapter.getAds().get(position).getListId());
				}
				else{
					intent.putExtra("ad_id", -1); 
				}
					
				intent.putExtra("list_item_position", position);
				if( acAdsExtraDataSet != null && acAdsExtraDataSet.getTotal() != null ){
					intent.putExtra("total_ads", Integer.valueOf(acAdsExtraDataSet.getTotal()));
				}
				else{
					intent.putExtra("total_ads", -1);
				}
				intent.putExtra("saved_ad_check", 0);
				intent.putExtra("watches_list", 1);
				// Request code 10 is the one the handler closes with finishActivity.
				startActivityForResult(intent, 10);
				
				break;
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
    private byte[] getImageByteArray(){
    	byte[] buffer = new byte[16];
    	
    	try {
		    InputStream i = this.getResources().openRawResource(R.drawable.icon_selvevik);
		    i.skip(53);
		    i.read(buffer);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
    	return buffer;
    }
    
    /**
     * Puts a loaded image into the visible row waiting for it. Children without a tag are skipped,
     * the first holder whose image_url equals url gets the bitmap, and a null url matches no row.
     */
    public void didLoadImage(Bitmap bitmap, String url){
    	ListView listView = this.getListView();
		int count = listView.getChildCount();
    	try {			
			for(int i=0; i<count; i++){
				View view = listView.getChildAt(i);
				if (view.getTag() != null) {
					ACViewHolder holder = (ACViewHolder) view.getTag();
					if (url == null || !url.equals(holder.image_url)) {
						continue;
					}
					holder.icon.setImageBitmap(bitmap);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    public void didFailLoadingImage(String url){
    }
	
	// Function to handle menu options chosen
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.layout.ad_watch_list_view_menu, menu);
    return true;
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;
	
	if (item.getItemId() == R.id.ad_watch_list_view_menu_delete) {
		
		// Runs the delete request on the UI thread with the stored unique id and the
		// watch_query_id extra, then closes the screen whatever the outcome.
		JSONArray array = ACRESTClient.methodGET(BLEnvironment.API_ADWATCH_URL+"delete?watch_unique_id="+watch_unique_id+"&query_id="+bundle.getString("watch_query_id"));

		if(array != null){
			try {
				// Success means the first result object has a non-empty watch_unique_id. An empty
				// array makes getJSONObject throw, which is only logged, so no toast appears.
				if(!array.getJSONObject(0).optString("watch_unique_id").equals("")){
					Toast.makeText(this, R.string.ad_watch_list_view_toast_ad_watch_removed, Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(this, R.string.ad_watch_list_view_toast_ad_watch_remove_failed, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			Toast.makeText(this, R.string.ad_watch_list_view_toast_ad_watch_remove_failed, Toast.LENGTH_LONG).show();
		}
		finish();
		handled = true;
	}
	
	return handled;
}
}
