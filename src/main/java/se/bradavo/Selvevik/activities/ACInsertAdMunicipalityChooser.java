/*
 * Second step of picking an ad location. It lists the municipalities of the region whose list
 * index arrives as "insert_ad_region_id" and records the chosen one as "area" in the ACReferences
 * map for the inherited parameterType. A municipality with subareas hands off to
 * ACInsertAdSubareaChooser and passes it both indices. Otherwise the screen returns RESULT_OK at
 * once. Names for display go into the shared ACReferences instance.
 */
package se.bradavo.Selvevik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACMunicipalitiesAdapter;
import se.bradavo.SelvevikCore.datasets.ACMunicipality;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

public class ACInsertAdMunicipalityChooser extends BLChooserActivity {

	private ArrayList<ACMunicipality> municipalities;
	private ACMunicipalitiesAdapter municipality_adapter;
	private Bundle bundle;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_ad_region_chooser);
		
		bundle = getIntent().getExtras();
		
		
		// Earlier "area" and "subarea" picks are dropped on entry, so a choice left behind by an
		// earlier visit cannot linger in the map.
		if(ACReferences.getHashMap(parameterType).containsKey("area")){
    		ACReferences.removeHashMapValue("area", parameterType);
    	}
    	
    	if(ACReferences.getHashMap(parameterType).containsKey("subarea")){
    		ACReferences.removeHashMapValue("subarea", parameterType);
    	}
		
		if(municipalities == null) {
			// The list is a clone of the region's own list, so its positions match the indices the
			// subarea chooser later looks up again through ACSettings.
			municipalities = (ArrayList<ACMunicipality>) ACSettings.getACSettings(this).
					getRegionsDataSet().getRegions().get(bundle.getInt("insert_ad_region_id")).getMunicipalities().clone();
		}
		
		if(municipalities != null && municipalities.size() > 0) {
			municipality_adapter = new ACMunicipalitiesAdapter(this, R.layout.default_list_row_black_text, municipalities);
			this.setListAdapter(municipality_adapter);
		}
		
	}

	
	public void onListItemClick(ListView parent, View view, int position, long id) {
		
		ACReferences ref = ACReferences.getACReferences();
		
		// subareas exists
		if(municipalities.get(position).getSubareas() != null && municipalities.get(position).getSubareas().size() > 0) {
			
			Intent intent = new Intent(this, ACInsertAdSubareaChooser.class);
			// The municipality's list position, not its id, is passed; the subarea chooser uses it
			// as an index into the same list.
			intent.putExtra("insert_ad_municipality_id", position);
			intent.putExtra("insert_ad_region_id", bundle.getInt("insert_ad_region_id"));
			intent.putExtra("parameterType", parameterType.name());
			
			ACReferences.addHashMapValue("area", municipalities.get(position).getId(), parameterType);
			
			ref.insert_ad_municipality_name = municipalities.get(position).getName();
			ref.subareas = municipalities.get(position).getSubareas();
			
			startActivityForResult(intent, 1);
			
			// This screen is hidden rather than finished while the subarea chooser runs.
			setVisible(false);
		} 
		// Subareas does not exist
		else {
			ACReferences.addHashMapValue("area", municipalities.get(position).getId(), parameterType);
			
			if(municipalities != null 
					&& municipalities.get(position) != null
					&& municipalities.get(position).getName() != null) {
				ref.insert_ad_municipality_name = municipalities.get(position).getName();
				ref.insert_ad_subarea_name = null;
				setResult(RESULT_OK);
				finish();
			}			
		}
		
	}
	
}
