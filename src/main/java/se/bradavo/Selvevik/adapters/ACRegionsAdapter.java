/*
 * Binds regions to rows through ACNamedItemsAdapter with a fixed layout, so callers pass no layout
 * id. addRegions passes a batch on to addItems.
 */
package se.bradavo.Selvevik.adapters;

import android.content.Context;

import java.util.ArrayList;

import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SCMV.R;

/**
 * Shows region names. Rows always use default_list_row_black_text.
 */
public class ACRegionsAdapter extends ACNamedItemsAdapter<ACRegion> {

	public ACRegionsAdapter(Context tmpContext, ArrayList<ACRegion> regions) {
		super(tmpContext, R.layout.default_list_row_black_text, regions);
	}

	public void addRegions(ArrayList<ACRegion> tmpRegions) {
		addItems(tmpRegions);
	}
}
