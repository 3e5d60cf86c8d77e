/*
 * Shows the cities of the currently selected region as a filterable list and hands the choice back
 * to the calling activity. On every start it rebuilds the list from the region data set held by
 * ACRegionsList and the region id kept in the shared ACReferences. The click handler writes the
 * chosen city into those same shared references, then finishes with RESULT_OK so the caller can
 * read the new filter.
 */
package se.bradavo.Selvevik.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACCitiesAdapter;
import se.bradavo.SelvevikCore.datasets.ACCity;
import se.bradavo.SelvevikCore.datasets.ACRegionsDataSet;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SCMV.R;

public class ACCitiesList extends ListActivity {
	
	private ArrayList<ACCity> cities;
	private ACCitiesAdapter city_adapter;
	private ACReferences ref;
	public static ACRegionsDataSet acRegionsDataSet;
	

	Thread background;
	
	protected void onCreate(Bundle savedInstanceState) {
		/* Remove the title; must be requested before the content is set */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.default_list);
				
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ref = ACReferences.getACReferences();
		
		// Copies the static data set from ACRegionsList, so that screen must have filled it before
		// this one starts. The lookup below dereferences it, and the result of getRegionById,
		// without null checks.
		acRegionsDataSet = ACRegionsList.acRegionsDataSet;

		cities = acRegionsDataSet.getRegionById(ref.region_id).getCities();
		
		city_adapter = new ACCitiesAdapter(this, R.layout.default_list_row_black_text, cities);
		
		setListAdapter(city_adapter);
		
		getListView().setTextFilterEnabled(true);
	}
	
	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// Position 0 stands for the whole region. It drops the stored city and regionExtent
		// filters, clears city_name and puts region_name into the result intent. Any other
		// position stores that city's id and name instead. Positions at or past the list size are
		// ignored.
		if(position < cities.size()) {
			if(position == 0) {
				Intent ok = new Intent(ACCitiesList.this, ACAdsList.class);
				
				 ACReferences.removeHashMapValue("city", ACReferences.ParameterType.LIST_PARAMETER_VALUES);
				 ACReferences.removeHashMapValue("regionExtent", ACReferences.ParameterType.LIST_PARAMETER_VALUES);
				 
				 ok.putExtra("region_name", (String) ACReferences.getHashMapValue("region_name", ACReferences.ParameterType.LIST_PARAMETER_VALUES));
				 ACReferences.removeHashMapValue("city", ACReferences.ParameterType.LIST_PARAMETER_VALUES);
				 
				 ref.city_name = null;
				 
				 setResult(RESULT_OK, ok);
				 finish();
			} else {
				
				ACReferences.addHashMapValue("city", cities.get(position).getId(), ACReferences.ParameterType.LIST_PARAMETER_VALUES);
				
				ref.city_name = cities.get(position).getName();
				Intent ok = new Intent(ACCitiesList.this, ACAdsList.class);
				// Finish this activity and report the selection to the calling activity
				setResult(RESULT_OK, ok);
				finish();
			}
			
		}
	}

	

}
