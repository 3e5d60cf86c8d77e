package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

/**
 * A municipality of a region, with its subareas. The list starts empty, as the parsers set it only
 * when the data has one.
 */
public class ACMunicipality {
	private String id;
	private String name;
	private ArrayList<ACSubarea> subareas = new ArrayList<ACSubarea>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<ACSubarea> getSubareas() {
		return subareas;
	}

	public void setSubareas(ArrayList<ACSubarea> subareas) {
		this.subareas = subareas;
	}
}
