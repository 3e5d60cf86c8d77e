/*
 * Lists the category groups under a leading "All categories" row and records the chosen group in
 * the shared ACReferences filters. onCreate shows a loading footer, then either starts an
 * asynchronous categories fetch whose outcome reaches fetchHandler, or fills the list at once when
 * ACReferences.categoriesFetched is set. updateCategoryAdapter builds the rows from the data set
 * kept in ACSettings and removes the footer. A group with categories opens ACCategoriesList; any
 * other row closes this screen with RESULT_OK and resets the ads page to 1.
 */
package se.bradavo.Selvevik.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACCategoryGroupsAdapter;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.datasets.ACCategoriesDataSet;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

public class ACCategoryGroupsList extends ListActivity
{
	private ACCategoryGroupsAdapter category_adapter;
	private ArrayList<ACCategoryGroup> category_groups = new ArrayList<ACCategoryGroup>();
	
	/**
	 * Assigned in updateCategoryAdapter, which runs before any group row exists, so rows the user
	 * can tap only appear after it is set.
	 */
	private ACReferences ref;

	private ACSettings acSettings;
	
	Thread background;
	
	public ACCategoriesDataSet acCategoriesDataSet;
	
	/**
	 * Loading row shown under the list until updateCategoryAdapter removes it.
	 */
	View footerLoadView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.default_list);
        
        footerLoadView = View.inflate(this,R.layout.ad_view_listview_load_footer,null);
        
        category_adapter = new ACCategoryGroupsAdapter(this, R.layout.default_list_row_black_text, category_groups);
        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        getListView().addFooterView(footerLoadView);
        setListAdapter(category_adapter);
        
		// Categories already loaded earlier are reused without a new request.
		if(!ACReferences.categoriesFetched){
			ACSelvevikConnection.fetchCategories(ACCategoryGroupsList.this, fetchHandler);
		}else
			updateCategoryAdapter();
  
    }
    // Fills the category group adapter once the categories are available
    private void updateCategoryAdapter(){
    	
    	ref = ACReferences.getACReferences();  
        acSettings    = ACSettings.getACSettings(this);
        if( acCategoriesDataSet == null ){
        	acCategoriesDataSet = acSettings.getCategoriesDataSet();
        }
        ACCategoryGroup allCategories = new ACCategoryGroup();
        allCategories.setId("0");
        allCategories.setName(getString(R.string.ALL_CATEGORIES));
        category_groups.add(allCategories);
        category_groups.addAll(acSettings.getCategoriesDataSet().getCategoryGroups());
 
        // While the shared counter is 0, onListItemClick runs once with position 100. It opens a
        // row only when category_groups has an entry at that index, and the counter keeps it from
        // running again for this ACReferences instance.
        if( ref.category_groups_clicked == 0 ){
        	onListItemClick(null, null, 100, 0);
        	ref.category_groups_clicked++;
        }
        category_adapter.addCategoryGroups(category_groups);
        getListView().removeFooterView(footerLoadView);
    }
    
    Handler fetchHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
        	// An arg1 of 1 marks a successful fetch. Any other value shows a dialog that Back
        	// cannot dismiss, so the user must either retry with the same handler or cancel and
        	// close the screen.
        	if(message.arg1 == 1){
        		updateCategoryAdapter();        		
        	}else
        	{
        		Dialog dialog = new AlertDialog.Builder(ACCategoryGroupsList.this)
        		.setIcon(R.drawable.ic_dialog_alert)
        		.setTitle(R.string.dialog_error_load_error_title)
        		.setMessage(R.string.dialog_error_failed_to_load_categories)
        		.setCancelable(false)
				.setPositiveButton(R.string.dialog_error_retry_button, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ACSelvevikConnection.fetchCategories(ACCategoryGroupsList.this, fetchHandler);
						}
					}
				)
				.setNegativeButton(R.string.dialog_button_cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							finish();
						}
					}
				)
        		.create();
        		dialog.show();
        	}
        }
    };

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if( category_groups != null ){
			for(int i=0; i < category_groups.size(); i++) {
				if( i == position )	{
					// A group with categories becomes the group filter, clears the narrower
					// category, subcategory and type filters, and stores the group id in
					// ref.category_id. ACCategoriesList gets the row position, which it reduces by
					// one.
					if (category_groups.get(position).getCategories().size() > 0) {
						ACReferences.addHashMapValue("category_group", category_groups.get(position).getId(), ACReferences.ParameterType.LIST_PARAMETER_VALUES);
						ACReferences.removeHashMapValue("category", ACReferences.ParameterType.LIST_PARAMETER_VALUES);//remove category if any present previously
						ACReferences.removeHashMapValue("subcategory", ACReferences.ParameterType.LIST_PARAMETER_VALUES);//remove subcategory if any present previously
						ACReferences.removeHashMapValue("type", ACReferences.ParameterType.LIST_PARAMETER_VALUES);// remove type if any present
						ref.category_group_name = category_groups.get(position).getName();
						ref.category_id = category_groups.get(position).getId();
						ref.category_name = null;
						ref.subcategory_name = null;
						// Launch categories
						Intent intent = new Intent(this, ACCategoriesList.class);
						// setResult reaches this screen's caller when it finishes; the categories
						// screen then sets its own result.
						setResult(RESULT_OK, intent);
						intent.putExtra("category_group_name", category_groups.get(position).getName());
						intent.putExtra("category_group_list_position", position);
						startActivity(intent);
						finish();
					} else {
						ACReferences.removeHashMapValue("category_group", ACReferences.ParameterType.LIST_PARAMETER_VALUES);
						ACReferences.removeHashMapValue("category", ACReferences.ParameterType.LIST_PARAMETER_VALUES);//remove category if any present previously
						ACReferences.removeHashMapValue("subcategory", ACReferences.ParameterType.LIST_PARAMETER_VALUES);//remove subcategory if any present previously
						ACReferences.removeHashMapValue("type", ACReferences.ParameterType.LIST_PARAMETER_VALUES);// remove type if any present
						ref.category_group_name = category_groups.get(position).getName();
						ref.category_id = category_groups.get(position).getId();
						ref.category_name = null;
						ref.subcategory_name = null;
						ref.ads_list_page = 1;
						// Return to ads list
						Intent intent = new Intent(this, ACAdsList.class);
						intent.putExtra("category_group_name", category_groups.get(position).getName());
						intent.putExtra("category_group_id", category_groups.get(position).getId());
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				}
			}
		}
	}
}
