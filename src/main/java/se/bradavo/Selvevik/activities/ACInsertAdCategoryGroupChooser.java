package se.bradavo.Selvevik.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACCategoryGroupsAdapter;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

/**
 * First step of choosing an ad category. Lists the category groups and fetches them first if they
 * have not been loaded yet.
 */
public class ACInsertAdCategoryGroupChooser extends BLChooserActivity {

	private ArrayList<ACCategoryGroup> category_groups;

	private ACCategoryGroupsAdapter category_adapter;
	
    View loaderView; // List footer shown while the categories are loading
    
	boolean destroyed = false; // Set in onDestroy: a fetch that fails after the screen is gone shows no dialog
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.default_list);
		
		loaderView = View.inflate(this, R.layout.ad_view_listview_load_footer, null);
		
		// Clears group, category, subcategory and type, so a new pick never mixes with an earlier one.
		if(ACReferences.getHashMap(parameterType).containsKey("category_group")) {
			ACReferences.removeHashMapValue("category_group", parameterType);
		}

		if(ACReferences.getHashMap(parameterType).containsKey("category")) {
			ACReferences.removeHashMapValue("category", parameterType);
		}

		if(ACReferences.getHashMap(parameterType).containsKey("subcategory")) { 
			ACReferences.removeHashMapValue("subcategory", parameterType);
		}
		// The ad types differ per category, so the type chosen for an earlier category goes too.
		ACReferences.removeHashMapValue("type", parameterType);

		// The footer is added before any adapter is set, because older ListView versions refuse
		// footers added afterwards.
		getListView().addFooterView(loaderView);
		setListAdapter(category_adapter);
		
		if(category_groups == null) {
			// If categories were already fetched, the cached groups are used at once. Otherwise
			// the fetch result arrives later in fetchHandler.
			if(!ACReferences.categoriesFetched) {

				ACSelvevikConnection.fetchCategories(this, fetchHandler);
			} else {
				category_groups = (ArrayList<ACCategoryGroup>) ACSettings.getACSettings(
						this).getCategoriesDataSet().getCategoryGroups().clone();

				category_adapter = new ACCategoryGroupsAdapter(this, R.layout.default_list_row_black_text, category_groups);

				setListAdapter(category_adapter);

				getListView().removeFooterView(loaderView);
			}
		} else {
			// Redo the list if we already have a category_groups collection
			category_adapter = new ACCategoryGroupsAdapter(this, R.layout.default_list_row_black_text, category_groups);

			setListAdapter(category_adapter);
			getListView().removeFooterView(loaderView);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	/**
	 * An arg1 of 1 means the fetch succeeded. Any other value shows a dialog that cannot be
	 * dismissed by back, unless the activity is already destroyed: Retry fetches again with this
	 * same handler, and Cancel closes the activity.
	 */
	Handler fetchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.arg1 == 1) {
				category_groups = (ArrayList<ACCategoryGroup>) ACSettings.getACSettings(
						ACInsertAdCategoryGroupChooser.this).getCategoriesDataSet().getCategoryGroups().clone();
				category_adapter = new ACCategoryGroupsAdapter(ACInsertAdCategoryGroupChooser.this, R.layout.default_list_row_black_text, category_groups);
				getListView().removeFooterView(loaderView);
				setListAdapter(category_adapter);

			} else if (!destroyed) {
				
				Dialog alert = new AlertDialog.Builder(ACInsertAdCategoryGroupChooser.this).setIcon(R.drawable.ic_dialog_alert)
						.setTitle(R.string.dialog_error_load_error_title)
						.setMessage(R.string.dialog_error_failed_to_load_categories).setCancelable(false)
						.setPositiveButton(R.string.dialog_error_retry_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ACSelvevikConnection.fetchCategories(ACInsertAdCategoryGroupChooser.this, fetchHandler);
							}
						}).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ACInsertAdCategoryGroupChooser.this.finish();
							}
						}).create();

				alert.show();
			}
		}
	};

	public void onListItemClick(ListView parent, View view, int position, long id) {

		if(category_groups != null && category_groups.get(position) != null && category_groups.get(position).getCategories() != null) {

			ACReferences.addHashMapValue("category_name", category_groups.get(position).getName(), parameterType);

			ACReferences.addHashMapValue("category_group", category_groups.get(position).getId(), parameterType);
			
			Intent intent = new Intent(this, ACInsertAdCategoryChooser.class);
			intent.putExtra("insert_ad_category_group_name", category_groups.get(position).getName());
			// Passes the list position, which the category chooser uses to index
			// getCategoryGroups().
			intent.putExtra("insert_ad_category_group_id", position);
			intent.putExtra("parameterType", parameterType.name());

			startActivityForResult(intent, 2);
			setVisible(false);

		}
	}

}
