/*
 * Lists the categories of one category group under a leading "All" entry and records the user's
 * choice in the shared ACReferences filters. onStart rebuilds the list from the cached categories
 * data set each time the screen shows. A category with subcategories opens ACSubcategoriesList and
 * closes this screen; any other row closes it with RESULT_OK so the ads list can reload from page
 * 1.
 */
package se.bradavo.Selvevik.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACCategoriesAdapter;
import se.bradavo.SelvevikCore.datasets.ACCategoriesDataSet;
import se.bradavo.SelvevikCore.datasets.ACCategory;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

public class ACCategoriesList extends ListActivity 
{
	private ACReferences ref;
	private ACCategoriesAdapter category_adapter;
	private ArrayList<ACCategory> categories = new ArrayList<ACCategory>();
	
	private ACSettings acSettings;

	Thread background;
	
	Bundle bundle;
	public ACCategoriesDataSet acCategoriesDataSet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.default_list);
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	
    	Intent intent = getIntent();
        bundle = intent.getExtras();
    	
        ref = ACReferences.getACReferences();  
    	
        acSettings    = ACSettings.getACSettings(this);
        acCategoriesDataSet = acSettings.getCategoriesDataSet(); 
        
        // add "All" entry before the categories of the group; onStart runs again each time the
        // screen shows, so the list is emptied first.
        categories.clear();
        ACCategory allCategories = new ACCategory();
        allCategories.setId("0");
        allCategories.setName(getString(R.string.ALL));
        categories.add(allCategories);
        // The groups screen puts its own "All categories" row at position 0, so its position is
        // one above the group's index, e.g. row 3 reads getCategoryGroups().get(2).
        categories.addAll(acCategoriesDataSet.getCategoryGroups().get(bundle.getInt("category_group_list_position")-1).getCategories());
        
        // Show category list
        category_adapter = new ACCategoriesAdapter(this, R.layout.default_list_row_black_text, categories);
        setListAdapter(category_adapter);
        getListView().setTextFilterEnabled(true);
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The loop only matches a position below the list size.
		for(int i=0; i < categories.size(); i++) {
			if( i == position )	{
				if (categories.get(position).getSubcategories().size() > 0) {
					ACReferences.addHashMapValue("category", categories.get(position).getId(), ACReferences.ParameterType.LIST_PARAMETER_VALUES);
					ACReferences.removeHashMapValue("subcategory", ACReferences.ParameterType.LIST_PARAMETER_VALUES);//remove subcategory if any present previously
					ref.category_id = categories.get(position).getId();
					ref.category_name = categories.get(position).getName();
					ref.subcategory_name = null;
					// Launch sub categories
					Intent intent = new Intent(this, ACSubcategoriesList.class);
					// The result goes to the activity that started this screen; the subcategory
					// screen gets both positions so it can find the same category.
					setResult(RESULT_OK, intent);
					intent.putExtra("category_group_list_position", bundle.getInt("category_group_list_position"));
					intent.putExtra("category_list_position", position); 
					startActivity(intent);
					finish();
				} else {
					// The "All" row at position 0 sets no category, leaving the stored category
					// id, name and filter as they were; only the subcategory is cleared.
					if (position > 0) {
						ACReferences.addHashMapValue("category", categories.get(position).getId(), ACReferences.ParameterType.LIST_PARAMETER_VALUES);
						ref.category_id = categories.get(position).getId();
						ref.category_name = categories.get(position).getName();
					}
					ACReferences.removeHashMapValue("subcategory", ACReferences.ParameterType.LIST_PARAMETER_VALUES);//remove subcategory if any present previously
					ref.subcategory_name = null;
					// The ads list starts again from page 1 with the new filter.
					ref.ads_list_page = 1;
					// Return to ads list
					Intent intent = new Intent(this, ACAdsList.class);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			}
		}
	}
}
