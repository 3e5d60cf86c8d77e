/*
 * Binds category groups to rows through ACNamedItemsAdapter. addCategoryGroups hands a new batch
 * to addItems, which appends it unless it is the adapter's own list, then refreshes the rows.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;

import java.util.ArrayList;

import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;

/**
 * Shows category group names.
 */
public class ACCategoryGroupsAdapter extends ACNamedItemsAdapter<ACCategoryGroup> {

	public ACCategoryGroupsAdapter(Context tmpContext, int textViewResourceId, ArrayList<ACCategoryGroup> categoryGroups) {
		super(tmpContext, textViewResourceId, categoryGroups);
	}

	/**
	 * ACCategoryGroupsList fills the very list it gave the constructor and then passes it here, so
	 * then it is only refreshed.
	 */
	public void addCategoryGroups(ArrayList<ACCategoryGroup> tmpCategoryGroups) {
		addItems(tmpCategoryGroups);
	}
}
