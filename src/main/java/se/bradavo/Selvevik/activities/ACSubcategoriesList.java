package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACSubcategoriesAdapter;
import se.bradavo.SelvevikCore.datasets.ACCategoriesDataSet;
import se.bradavo.SelvevikCore.datasets.ACSubcategory;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.refs.ACReferences.ParameterType;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

/**
 * Activity for showing the subcategory-list.
 */
public class ACSubcategoriesList extends ListActivity {

	private ACReferences ref;
	private ArrayList<ACSubcategory> subcategories = new ArrayList<ACSubcategory>();
	private ACSubcategoriesAdapter subcategory_adapter;
	private ACSettings acSettings;
	public ACCategoriesDataSet acCategoriesDataSet;
	Thread background;
	Bundle bundle;
	
	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.default_list);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		Intent i = getIntent();
		// The launching intent must carry extras, otherwise bundle is null and the next lines
		// throw.
		bundle = i.getExtras();
		ref = ACReferences.getACReferences();
		
		// First try to get it from ACSettings DataSet object.
		acSettings = ACSettings.getACSettings(this);
		acCategoriesDataSet = acSettings.getCategoriesDataSet();
		
		// The positions come from the earlier lists and are offset by one, so 1 is subtracted.
		// Group 2 and category 3 read group index 1 and category index 2. getInt returns 0 for a
		// missing key, which leaves the list without an adapter.
		if(bundle.getInt("category_group_list_position")>0 && bundle.getInt("category_list_position")>0) {
			/*-- add the category Item for whole main category. --*/
			// onStart runs again each time the screen shows, so the list is emptied first.
			subcategories.clear();
			ACSubcategory all = new ACSubcategory();
			// Picking this entry (position 0) sets no subcategory filter and leaves any existing
			// one unchanged.
			all.setId("0"); // 0 == whole main-category group!
			all.setName(getString(R.string.ALL));
			subcategories.add(all);
			
			/*-- add the rest of the subcategories. --*/
			subcategories.addAll(
					acCategoriesDataSet
					.getCategoryGroups()
					.get(bundle.getInt("category_group_list_position")-1)
					.getCategories()
					.get(bundle.getInt("category_list_position")-1)
					.getSubcategories()
			);
			
			/*-- create list view. --*/
			subcategory_adapter = new ACSubcategoriesAdapter(ACSubcategoriesList.this,R.layout.default_list_row_black_text, subcategories);
		 	setListAdapter(subcategory_adapter);
		 	ListView lv = getListView();
	    	lv.setTextFilterEnabled(true);
		}
	}
	
    public void onListItemClick(ListView parent, View v, int position, long id) { 
    	// Acts only when position is within subcategories, like a bounds check.
    	for ( int i=0; i<subcategories.size(); i++){
    		if(i==position){
    			
    			// just go back to last activity with id and subcategory-name if subcategory isn't "ALL".
    			if(position>0){
    				ACReferences.addHashMapValue("subcategory", subcategories.get(position).getId(), ParameterType.LIST_PARAMETER_VALUES);
	    				// category_id takes the subcategory id, so later screens filter on it.
	    				ref.category_id = subcategories.get(position).getId();
	    				ref.subcategory_name = subcategories.get(position).getName();
    			}

    			ref.ads_list_page = 1; // start loading from page 1.
    			
    			Intent i_search = new Intent(ACSubcategoriesList.this, ACAdsList.class);
	    		setResult(Activity.RESULT_OK, i_search);
    			finish();
    			break;
    		}	
    	}  
    } 
}
