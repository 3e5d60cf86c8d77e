/*
 * Binds a list of cities to rows through ACNamedItemsAdapter, which shows each city's name in the
 * given row layout.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;

import java.util.ArrayList;

import se.bradavo.SelvevikCore.datasets.ACCity;

/**
 * Shows city names.
 */
public class ACCitiesAdapter extends ACNamedItemsAdapter<ACCity> {

	public ACCitiesAdapter(Context tmpContext, int textViewResourceId, ArrayList<ACCity> cities) {
		super(tmpContext, textViewResourceId, cities);
	}
}
