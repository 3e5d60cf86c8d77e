/*
 * Last step of picking an ad location. It lists the subareas of the municipality addressed by the
 * "insert_ad_region_id" and "insert_ad_municipality_id" list indices. The pick is recorded as
 * "subarea" in the ACReferences map, with its name in ref.insert_ad_subarea_name, before the
 * screen returns RESULT_OK.
 */
package se.bradavo.Selvevik.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACSubareasAdapter;
import se.bradavo.SelvevikCore.datasets.ACSubarea;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

public class ACInsertAdSubareaChooser extends BLChooserActivity {

	private ArrayList<ACSubarea> subareas;

	private ACSubareasAdapter subarea_adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_ad_region_chooser);

		Bundle bundle = getIntent().getExtras();
		// parameterType comes from the launching intent when given, so the pick goes into the same
		// map the region and municipality choosers wrote to. Without the extra, the inherited
		// value stays.
		if(bundle.getString("parameterType")!=null)
			this.parameterType = ACReferences.ParameterType.valueOf(bundle.getString("parameterType"));
		
		// A previous subarea pick is cleared on entry, so leaving without a choice records no
		// subarea.
		if(ACReferences.getHashMap(parameterType).containsKey("subarea")){
    		ACReferences.removeHashMapValue("subarea", parameterType);
    	}
    	
		if (subareas == null) {
			// Both indices are list positions from the earlier choosers, whose lists are clones in
			// the same order as these settings lists.
			subareas = (ArrayList<ACSubarea>) ACSettings
					.getACSettings(this).getRegionsDataSet().getRegions().get(
							bundle.getInt("insert_ad_region_id"))
					.getMunicipalities().get(
							bundle.getInt("insert_ad_municipality_id"))
					.getSubareas().clone();
		}

		if (subareas != null && subareas.size() > 0) {
			subarea_adapter = new ACSubareasAdapter(this,
					R.layout.default_list_row_black_text, subareas);
			this.setListAdapter(subarea_adapter);
		}
		
	}

	public void onListItemClick(ListView parent, View view, int position, long id) {

		if (subareas.get(position) != null) {
			ACReferences.addHashMapValue("subarea", subareas.get(position).getId(), parameterType);
			
			ACReferences ref = ACReferences.getACReferences();

			ref.insert_ad_subarea_name = subareas.get(position).getName();

			setResult(RESULT_OK);
			finish();
		}

	}

}
