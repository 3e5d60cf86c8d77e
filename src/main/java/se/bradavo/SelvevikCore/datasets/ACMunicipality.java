/*
 * Holds a municipality's subareas. getSubareas returns the live list, so changes made through it
 * reach the municipality; setSubareas replaces the reference.
 */
package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

/**
 * A municipality of a region, with its subareas. The list starts empty, as the parsers set it only
 * when the data has one.
 */
public class ACMunicipality extends ACNamedItem {
	private ArrayList<ACSubarea> subareas = new ArrayList<ACSubarea>();

	public ArrayList<ACSubarea> getSubareas() {
		return subareas;
	}

	public void setSubareas(ArrayList<ACSubarea> subareas) {
		this.subareas = subareas;
	}
}
