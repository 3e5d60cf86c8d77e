package se.bradavo.Selvevik.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * The sectioned adapter of the ad view. ACParametersSectionAdapter does the joining: a section added
 * with a caption that is not null gets a header row before its rows, so with sections (null, 3 rows)
 * and ("", 2 rows) the header is at position 3 and the rows at 4 and 5.
 */
public abstract class ACAdViewAdapter extends ACParametersSectionAdapter {

	@Override
	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);
}
