/*
 * First step of picking an ad location. It lists regions and records the chosen one as "region" in
 * the ACReferences map for the inherited parameterType. Regions come from ACSettings once
 * ACReferences.regionsFetched is set. Otherwise ACSelvevikConnection.fetchRegions runs and reports
 * to fetchHandler, and loaderView stays as a list footer until regions arrive. A chosen region
 * either opens ACInsertAdMunicipalityChooser or finishes the screen with RESULT_OK.
 */
package se.bradavo.Selvevik.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import se.bradavo.Selvevik.adapters.ACRegionsAdapter;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

public class ACInsertAdRegionChooser extends BLChooserActivity {

	private ArrayList<ACRegion> regions;

	/**
	 * Stays null until regions are available, and is set as the list adapter only then.
	 */
	private ACRegionsAdapter region_adapter;

	/**
	 * Loading footer, removed as soon as an adapter holding regions is set.
	 */
	View loaderView;
	
	/**
	 * Set in onDestroy: a fetch that fails after the screen is gone shows no dialog.
	 */
	boolean destroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_ad_region_chooser);

		loaderView = getLayoutInflater().inflate(R.layout.ad_view_listview_load_footer, null);

		// A new pick starts from scratch: the region and the "area" and "subarea" levels below it
		// are cleared.
		if(ACReferences.getHashMap(parameterType).containsKey("region")){
    		ACReferences.removeHashMapValue("region", parameterType);
    	}
    	
    	if(ACReferences.getHashMap(parameterType).containsKey("area")){
    		ACReferences.removeHashMapValue("area", parameterType);
    	}
    	
    	if(ACReferences.getHashMap(parameterType).containsKey("subarea")){
    		ACReferences.removeHashMapValue("subarea", parameterType);
    	}
    	
		// The footer is added before any adapter is set, because older ListView versions only
		// accept footers added before setAdapter.
		getListView().addFooterView(loaderView);
		setListAdapter(region_adapter);

		if (regions == null) {
			if (!ACReferences.regionsFetched) {
				// The fetch is asynchronous; the list shows only the footer until fetchHandler
				// gets its message.
				ACSelvevikConnection.fetchRegions(this, fetchHandler);
			} else {
				// The clone keeps list positions equal to indices in the settings list, which the
				// municipality and subarea choosers look up again by index.
				regions = (ArrayList<ACRegion>) ACSettings.getACSettings(this)
						.getRegionsDataSet().getRegions().clone();
				region_adapter = new ACRegionsAdapter(this, regions);
				setListAdapter(region_adapter);
		
				getListView().removeFooterView(loaderView);
			}
		} else if (regions != null && regions.size() > 0) {
			region_adapter = new ACRegionsAdapter(this, regions);
			setListAdapter(region_adapter);
	
			getListView().removeFooterView(loaderView);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	public void onListItemClick(ListView parent, View view, int position,
			long id) {
		if (regions != null && regions.get(position) != null) {

			ACReferences ref = ACReferences.getACReferences();

			ACReferences.addHashMapValue("region", regions.get(position).getId(), parameterType);
			ref.insert_ad_region_name = regions.get(position).getName();

			Intent intent = new Intent(this,
					ACInsertAdMunicipalityChooser.class);
			// The region's list position, not its id, is passed as "insert_ad_region_id".
			intent.putExtra("insert_ad_region_id", position);
			intent.putExtra("parameterType", parameterType.name());

			// The user is only asked for a municipality when allow_area is 1 and there is more
			// than one. Otherwise the first municipality, if there is one, is recorded as "area"
			// automatically.
			if (ref.allow_area == 1 && regions.get(position).getMunicipalities().size() > 1) {
				ref.municipalities = regions.get(position).getMunicipalities();
				startActivityForResult(intent, 1);
				setVisible(false);
			} 
			else {
				if (regions.get(position).getMunicipalities().size() > 0)
					ACReferences.addHashMapValue("area", regions.get(position).getMunicipalities().get(0).getId(), parameterType);
				if (ref.allow_area == 1)
					intent.putExtra("insert_ad_municipality_id", 0);

				ref.insert_ad_municipality_name = null;
				setResult(RESULT_OK);
				finish();
			}

		}
	}

	Handler fetchHandler = new Handler() {
		public void handleMessage(Message msg) {

			// arg1 == 1 means the fetch succeeded. Any other value shows a non-cancelable dialog,
			// while the screen is not destroyed: retry re-fetches with this same handler, and
			// cancel closes the screen.
			if (msg.arg1 == 1) {
				// Same setup as the already-fetched path in onCreate: clone the regions, set the
				// adapter, drop the footer.
				regions = (ArrayList<ACRegion>) ACSettings.getACSettings(ACInsertAdRegionChooser.this).getRegionsDataSet().getRegions().clone();
				region_adapter = new ACRegionsAdapter(ACInsertAdRegionChooser.this, regions);
				ACInsertAdRegionChooser.this.setListAdapter(region_adapter);
				ACInsertAdRegionChooser.this.getListView().removeFooterView(loaderView);
			} else if (!destroyed) {
				AlertDialog d = new AlertDialog.Builder(
						ACInsertAdRegionChooser.this)
						.setIcon(R.drawable.ic_dialog_alert)
						.setTitle(R.string.dialog_error_load_error_title)
						.setMessage(R.string.dialog_error_failed_to_load_regions)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_error_retry_button,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										ACSelvevikConnection.fetchRegions(
												ACInsertAdRegionChooser.this,
												fetchHandler);
									}
								})
						.setNegativeButton(R.string.dialog_button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
										ACInsertAdRegionChooser.this.finish();
									}
								}).create();
				d.show();
			}

		}
	};

}
