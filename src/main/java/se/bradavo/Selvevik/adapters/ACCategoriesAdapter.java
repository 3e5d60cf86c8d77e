/*
 * Binds a list of categories to rows through ACNamedItemsAdapter, which shows each category's name
 * in the given row layout.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;

import java.util.ArrayList;

import se.bradavo.SelvevikCore.datasets.ACCategory;

/**
 * Shows category names.
 */
public class ACCategoriesAdapter extends ACNamedItemsAdapter<ACCategory> {

	public ACCategoriesAdapter(Context tmpContext, int textViewResourceId, ArrayList<ACCategory> categories) {
		super(tmpContext, textViewResourceId, categories);
	}
}
