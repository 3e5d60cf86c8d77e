package se.bradavo.Selvevik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACSubcategoriesAdapter;
import se.bradavo.SelvevikCore.datasets.ACCategory;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.datasets.ACSubcategory;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

/**
 * Lists the subcategories of the category chosen in the previous step and stores the pick in the
 * parameter map of its parameterType.
 */
public class ACInsertAdSubcategoryChooser extends BLChooserActivity {

	private ArrayList<ACSubcategory> subcategories;
	private ACSubcategoriesAdapter subcategory_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.default_list);

		// The intent must carry extras holding both ids; a missing key reads as 0.
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();

		// Drops any subcategory picked earlier, so backing out of this screen without a new pick
		// leaves no stale value in the map.
		if (ACReferences.getHashMap(parameterType).containsKey("subcategory")) {
			ACReferences.getHashMap(parameterType).remove("subcategory");
		}

		// Copy the subcategories of the chosen category.
		subcategories = (ArrayList<ACSubcategory>) ACSettings
		/* 1 */.getACSettings(this)
		/* 2 */.getCategoriesDataSet()
		/* 3 */.getCategoryGroups()
		/* 4 */.get(bundle.getInt("insert_ad_category_group_id"))
		/* 5 */.getCategories()
		/* 6 */.get(bundle.getInt("insert_ad_category_id"))
		/* 7 */.getSubcategories()
		/* 8 */.clone();

		// With a missing or empty list no adapter is set and the screen stays empty.
		if (subcategories != null && subcategories.size() > 0) {
			subcategory_adapter = new ACSubcategoriesAdapter(this, R.layout.default_list_row_black_text, subcategories);
			setListAdapter(subcategory_adapter);
		}
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Position indexes the same copied list the adapter shows.
		if (subcategories != null && subcategories.get(position) != null) {
			ACReferences
					.addHashMapValue("subcategory", subcategories.get(position).getId(), parameterType);
			ACReferences.addHashMapValue("category_name", subcategories.get(position).getName(), parameterType);

			setResult(RESULT_OK);
			finish();
		}

	}
}
