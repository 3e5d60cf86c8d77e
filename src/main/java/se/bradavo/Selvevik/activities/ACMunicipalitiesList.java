/*
 * Lists the municipalities of the region chosen earlier, with an "All" entry first, and stores the
 * pick in the list-parameter map and the shared ACReferences object. The list is rebuilt on each
 * onStart from the dataset in ACRegionsList's static field and ref.region_id, so both must be set
 * before this screen starts. Either choice ends with RESULT_OK and an Intent aimed at ACAdsList.
 */
package se.bradavo.Selvevik.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACMunicipalitiesAdapter;
import se.bradavo.SelvevikCore.datasets.ACMunicipality;
import se.bradavo.SelvevikCore.datasets.ACRegionsDataSet;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SCMV.R;

public class ACMunicipalitiesList extends ListActivity {

	private ArrayList<ACMunicipality> municipalities = new ArrayList<ACMunicipality>();
	private ACMunicipalitiesAdapter municipality_adapter;
	/**
	 * Copied from ACRegionsList on each onStart rather than loaded here.
	 */
	public static ACRegionsDataSet acRegionsDataSet;
	private ACReferences ref;
	Thread background;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_list);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ref = ACReferences.getACReferences();
		acRegionsDataSet = ACRegionsList.acRegionsDataSet;
		// Cleared first so a restart does not append a second copy of every row.
		municipalities.clear();
		// The "All" entry has id "0" and always sits at position 0, which onListItemClick tests
		// for.
		ACMunicipality allMunicipality = new ACMunicipality();
		allMunicipality.setId("0");
		allMunicipality.setName(getString(R.string.ALL));
		municipalities.add(allMunicipality);
		// The region is taken from the dataset with ref.region_id, and its municipalities follow
		// the "All" row in dataset order.
		municipalities.addAll(acRegionsDataSet.getRegionById(ref.region_id).getMunicipalities());
		municipality_adapter = new ACMunicipalitiesAdapter(this, R.layout.default_list_row_black_text, municipalities);
		setListAdapter(municipality_adapter);
		getListView().setTextFilterEnabled(true);

	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		if (position < municipalities.size()) {
			// "All" removes the municipality, regionExtent and area filters, clears the stored
			// municipality name, and passes the region name as an extra.
			if (position == 0) { // "All"
				Intent ok = new Intent(ACMunicipalitiesList.this, ACAdsList.class);
				ACReferences.removeHashMapValue("municipality", ACReferences.ParameterType.LIST_PARAMETER_VALUES);
				ACReferences.removeHashMapValue("regionExtent", ACReferences.ParameterType.LIST_PARAMETER_VALUES);
				ok.putExtra("region_name", (String) ACReferences.getHashMapValue("region_name", ACReferences.ParameterType.LIST_PARAMETER_VALUES));

				ACReferences.removeHashMapValue("area", ACReferences.ParameterType.LIST_PARAMETER_VALUES);
				ref.municipality_name = null;
				setResult(RESULT_OK, ok);
				finish();
			} else {
				// Stores the chosen municipality's id in the list filters and keeps its name on
				// the shared references object.
				ACReferences.addHashMapValue("municipality", municipalities.get(position).getId(), ACReferences.ParameterType.LIST_PARAMETER_VALUES);
				ref.municipality_name = municipalities.get(position).getName();
				Intent ok = new Intent(ACMunicipalitiesList.this, ACAdsList.class);
				setResult(RESULT_OK, ok);
				finish();
			}
		}
	}
}
