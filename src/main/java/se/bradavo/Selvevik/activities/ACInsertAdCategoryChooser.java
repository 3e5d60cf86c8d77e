/*
 * Lists the categories of the category group whose list index arrives as the
 * "insert_ad_category_group_id" extra. Any category and subcategory chosen earlier is removed from
 * the shared parameter map for parameterType. A tap stores the chosen category's id and name. Then
 * it either opens the subcategory chooser or ends with RESULT_OK when the category has no
 * subcategories.
 */
package se.bradavo.Selvevik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACCategoriesAdapter;
import se.bradavo.SelvevikCore.datasets.ACCategory;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

public class ACInsertAdCategoryChooser extends BLChooserActivity {

	private ArrayList<ACCategory> categories;

	private ACCategoriesAdapter category_adapter;

	Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.default_list);

		Intent intent = getIntent();
		bundle = intent.getExtras();
		
		// Clears an earlier pick so that a stale subcategory cannot stay paired with the new
		// category.
		if(ACReferences.getHashMap(parameterType).containsKey("category")) {
			ACReferences.removeHashMapValue("category", parameterType);
		}

		if(ACReferences.getHashMap(parameterType).containsKey("subcategory")) { 
			ACReferences.removeHashMapValue("subcategory", parameterType);
		}
		
		// The extra is a list index, not an id. ArrayList.clone gives this screen its own list of
		// the same category objects.
		categories = (ArrayList<ACCategory>) ACSettings.getACSettings(this).getCategoriesDataSet().getCategoryGroups().get(
				bundle.getInt("insert_ad_category_group_id")).getCategories().clone();

		if(categories != null && categories.size() > 0) {
			
			category_adapter = new ACCategoriesAdapter(this, R.layout.default_list_row_black_text, categories);

			setListAdapter(category_adapter);
		}
	}

	public void onListItemClick(ListView l, View v, int position, long id) {

		// A row whose category has a null subcategory list does nothing when tapped.
		if (categories != null && categories.get(position) != null && categories.get(position).getSubcategories() != null) {

			ACReferences ref = ACReferences.getACReferences();
			
			ref.insert_ad_category_id = Integer.valueOf(categories.get(position).getId());

			ref.subcategories = categories.get(position).getSubcategories();
			

			ACReferences.addHashMapValue("category", categories.get(position).getId(), parameterType);

			ACReferences.addHashMapValue("category_name", categories.get(position).getName(), parameterType);

			if(categories.get(position).getSubcategories().size() > 0) {
				
				Intent intent = new Intent(this, ACInsertAdSubcategoryChooser.class);
				intent.putExtra("insert_ad_category_group_id", bundle.getInt("insert_ad_category_group_id"));
				// Passes the tapped list index, not the category id, so the next screen can find
				// the category by position.
				intent.putExtra("insert_ad_category_id", position);
				intent.putExtra("parameterType", parameterType.name());

				startActivityForResult(intent, 2);
				// Hidden while the subcategory chooser runs, so it is not seen behind that screen.
				setVisible(false);

			} else {
				
				// A category with an empty subcategory list is a complete choice, so this screen
				// returns right away.
				setResult(RESULT_OK);
				finish();
				
			}
		}
	}
}
