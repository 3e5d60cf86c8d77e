/*
 * Binds a list of subcategories to rows through ACNamedItemsAdapter, which shows each
 * subcategory's name in the given row layout.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;

import java.util.ArrayList;

import se.bradavo.SelvevikCore.datasets.ACSubcategory;

/**
 * Shows subcategory names.
 */
public class ACSubcategoriesAdapter extends ACNamedItemsAdapter<ACSubcategory> {

	public ACSubcategoriesAdapter(Context tmpContext, int textViewResourceId, ArrayList<ACSubcategory> subcategories) {
		super(tmpContext, textViewResourceId, subcategories);
	}
}
