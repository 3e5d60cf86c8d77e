/*
 * Holds a list of regions and finds one by its id.
 */
package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

public class ACRegionsDataSet {
	private ArrayList<ACRegion> regions = new ArrayList<ACRegion>();

	public void setRegions(ArrayList<ACRegion> regions) {
		this.regions = regions;
	}

	public ArrayList<ACRegion> getRegions() {
		return regions;
	}
	
	public ACRegion getRegionById(String region_id){
		
		// Linear scan that returns the first region with a matching id, or null when none matches.
		for(int i = 0; i < regions.size(); i++){
			if(regions.get(i).getId().equals(region_id)){
				return regions.get(i);
			}
		}
		
		return null;
	}
	
	
}
