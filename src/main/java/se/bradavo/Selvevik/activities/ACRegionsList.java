/*
 * Shows a pickable list of regions, always headed by a whole-country entry with id "0", followed
 * by the regions from the shared regions data set. If ACReferences.regionsFetched is false,
 * onCreate starts a fetch and fetchHandler fills the list when the reply arrives; otherwise the
 * list is filled straight away from the data set. A loading footer stays under the list until the
 * entries are added. A click writes the chosen region into the shared ACReferences fields and
 * parameter map. It then opens the cities list, opens the municipalities list, or returns a result
 * to the caller.
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACRegionsAdapter;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SelvevikCore.datasets.ACRegionsDataSet;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.refs.ACReferences.ParameterType;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

public class ACRegionsList extends ListActivity {

	private ACReferences ref;
	/**
	 * Index 0 is the whole-country entry and the data set's regions follow in order, so a list
	 * position maps directly to regions.get(position); onListItemClick depends on this.
	 */
	private ArrayList<ACRegion> regions = new ArrayList<ACRegion>();
	private ACRegionsAdapter region_adapter; 
	private ACSettings acSettings;
	/**
	 * Static, so once it is loaded from ACSettings later instances reuse it; it is only read from
	 * settings while still null.
	 */
	public static ACRegionsDataSet acRegionsDataSet;
	View footerLoadView;
	ProgressBar prog;
	Thread background;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.default_list);
        
        prog  =  (ProgressBar)findViewById(R.id.ad_view_regions_list_footer_progress);
        ref = ACReferences.getACReferences();
        			
        region_adapter = new ACRegionsAdapter(ACRegionsList.this, new ArrayList<ACRegion>());
    	ListView lv = getListView();
    	lv.setTextFilterEnabled(true);
    	
    	// set ad-view-list footer while loading list:
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerLoadView = inflater.inflate(R.layout.ad_view_listview_load_footer, null);
		// Added before setListAdapter, since older ListView versions reject footer views added
		// after an adapter has been set.
		getListView().addFooterView(footerLoadView);
		
		setListAdapter(region_adapter);		
		
		if(!ACReferences.regionsFetched){
			// The result arrives in fetchHandler; until then the list shows only the loading
			// footer.
			ACSelvevikConnection.fetchRegions(this, fetchHandler);
		} else {
			
			acSettings = ACSettings.getACSettings(ACRegionsList.this);
			// First try to get it from ACSettings DataSet object.
			if(acRegionsDataSet==null)
				acRegionsDataSet = acSettings.getRegionsDataSet();
			
			/*-- add the region for whole country. --*/
			ACRegion region = new ACRegion ();
			region.setId("0"); // 0 == whole country!
			region.setName(getString(R.string.ENTIRE_COUNTRY));
			regions.add(region);
			// For example, a data set with 3 regions gives 4 entries, with position 0 being the
			// whole country and positions 1 to 3 the regions.
			regions.addAll(acRegionsDataSet.getRegions());
			region_adapter.addRegions(regions);
			 
			/*-- remove loading footer. --*/
			getListView().removeFooterView(footerLoadView);
		}
  		
    }

    Handler fetchHandler = new Handler(){
		public void handleMessage(Message msg) {
			// An arg1 of 1 means the fetch succeeded; any other value shows the error dialog.
			if(msg.arg1==1) {
				acSettings = ACSettings.getACSettings(ACRegionsList.this);
				// First try to get it from ACSettings DataSet object.
				if(acRegionsDataSet==null)
					acRegionsDataSet = acSettings.getRegionsDataSet();
				
				// The whole-country entry goes first here too, so list positions index regions.
				ACRegion region = new ACRegion ();
				region.setId("0"); // 0 == whole country!
				region.setName(getString(R.string.ENTIRE_COUNTRY));
				regions.add(region);
				regions.addAll(acRegionsDataSet.getRegions());
				region_adapter.addRegions(regions);
				getListView().removeFooterView(footerLoadView);
			} else {
				// The dialog cannot be cancelled, so the user must pick Retry, which calls
				// fetchRegions again with this same handler, or Cancel, which closes the activity.
				Dialog dialog = new AlertDialog.Builder(ACRegionsList.this) //context
        		.setIcon(R.drawable.ic_dialog_alert)
            	.setTitle(R.string.dialog_error_load_error_title)
            	.setMessage(R.string.dialog_error_failed_to_load_regions)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_error_retry_button, new OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {	
						ACSelvevikConnection.fetchRegions(ACRegionsList.this, fetchHandler);
					}
				})
				.setNegativeButton(R.string.dialog_button_cancel, new OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {					
						dialog.dismiss();
						// Closes the screen without setting a result.
						finish();
					}
				})
        		.create();
        		dialog.show();
			}
		}
	};
  
    public void onListItemClick(ListView parent, View v, int position, long id) {
    	// Positions at or past the end of regions are ignored, so tapping the loading footer does
    	// nothing while the list is still empty.
    	if(position < regions.size()){
    		ref.ads_list_page = 1; // start loading from page 1.
    		
    		ref.region_name = regions.get(position).getName();
    		ref.region_id = regions.get(position).getId();
    		
    		/* Categories for which a municipality list may be shown. */
			ArrayList<String> allow_municipality = BLEnvironment.get_settings_list("municipality.allow");
			/*-- do we have a city list for the region in question? --*/
			if(regions.get(position).getCities().size() > 0){				

	    		// Cities are checked first, so a region that has cities never reaches the
	    		// municipality branch.
	    		Intent i = new Intent(this, ACCitiesList.class);
	    		// The result is set on the caller and ACCitiesList is also started, and then this
	    		// screen finishes, so the cities list takes over the selection.
	    		setResult(Activity.RESULT_OK, i);
	    		
				ACReferences.addHashMapValue("region", regions.get(position).getId(), ParameterType.LIST_PARAMETER_VALUES);
				
	    		// Pick up the selected item.
	    		i.putExtra("region_list_position", position);
	    		i.putExtra("region_name", regions.get(position).getName());
	    		ref.region_name = regions.get(position).getName();
	    		ref.region_id = regions.get(position).getId();
	    		
	    		// City and municipality filters are cleared so that the next list starts from the
	    		// new region alone.
	    		ACReferences.removeHashMapValue("city", ParameterType.LIST_PARAMETER_VALUES);
	    		ACReferences.removeHashMapValue("municipality", ParameterType.LIST_PARAMETER_VALUES);
	    		ref.ads_list_page = 1; // start loading from page 1.
	    		
	    		ref.city_name = null;

	    		ACReferences.removeHashMapValue("regionExtent", ParameterType.LIST_PARAMETER_VALUES);

	    		startActivity(i);
	    		finish();
	    		
	    	} else if(allow_municipality != null && allow_municipality.contains(ref.category_id)&& regions.get(position).getMunicipalities().size() > 1){
	    		Intent i = new Intent(this, ACMunicipalitiesList.class);
	    		setResult(Activity.RESULT_OK, i);
	    		
				ACReferences.addHashMapValue("region", regions.get(position).getId(), ParameterType.LIST_PARAMETER_VALUES);
				
	    		// Pick up the selected item.
	    		i.putExtra("region_list_position", position);
	    		i.putExtra("region_name", regions.get(position).getName());
	    		ref.region_name = regions.get(position).getName();
	    		ref.region_id = regions.get(position).getId();
	    		
	    		ACReferences.removeHashMapValue("municipality", ParameterType.LIST_PARAMETER_VALUES);
	    		ref.ads_list_page = 1; // start loading from page 1.
	    		
	    		ref.municipality_name = null;

	    		ACReferences.removeHashMapValue("regionExtent", ParameterType.LIST_PARAMETER_VALUES);

	    		startActivity(i);
	    		finish();
	    		    		
	    	} else if(regions.get(position) != null) {
	    		
	    		/* Return to the ACAdsList activity. */

	    		Intent i = new Intent(this, ACAdsList.class);

	    		// do insert region in hash
	    		if(Integer.valueOf(regions.get(position).getId())>0){
	    			
	    			ACReferences.addHashMapValue("region", regions.get(position).getId(), ParameterType.LIST_PARAMETER_VALUES);

	    		} else {
	    			
	    			ACReferences.removeHashMapValue("adjacentRegions", ParameterType.LIST_PARAMETER_VALUES);
	    			ACReferences.removeHashMapValue("region", ParameterType.LIST_PARAMETER_VALUES);
	    			
	    		}
	    		ACReferences.removeHashMapValue("regionExtent", ParameterType.LIST_PARAMETER_VALUES);

	    		// Pick up the selected item.
	    		i.putExtra("region_name", regions.get(position).getName());
	    		
	    		/* Clear all city and municipality hash entries. */
	    		ACReferences.removeHashMapValue("city", ParameterType.LIST_PARAMETER_VALUES);
	    		ACReferences.removeHashMapValue("municipality", ParameterType.LIST_PARAMETER_VALUES);
	    	
	    		/* Setting parameter values. */
	    		ref.region_name = regions.get(position).getName();
	    		ref.region_id = regions.get(position).getId();

	    		/* Clear city and municipality names. */
	    		ref.city_name = null;
	    		ref.municipality_name = null;

	    		// The ACAdsList intent is only handed back as the result; it is not started here.
	    		setResult(Activity.RESULT_OK, i);
	    		finish();
	    	}
    	} 
    } 
  
}
