/*
 * Holds a region's cities and municipalities as two independent lists. Each getter returns its
 * live list, and each setter replaces its list whole.
 */
package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

/**
 * A region of the areas list, with its cities and municipalities. The lists start empty, as the
 * parsers set them only when the data has them and the "whole country" row is made without any.
 */
public class ACRegion extends ACNamedItem {
	private String url;
	private ArrayList<ACCity> cities = new ArrayList<ACCity>();
	private ArrayList<ACMunicipality> municipalities = new ArrayList<ACMunicipality>();

	public void setUrl(String url) {
		this.url = url;
	}

	public ArrayList<ACCity> getCities() {
		return cities;
	}

	/**
	 * Replacing the cities leaves the municipalities as they are; a null argument makes getCities
	 * return null.
	 */
	public void setCities(ArrayList<ACCity> cities) {
		this.cities = cities;
	}

	public ArrayList<ACMunicipality> getMunicipalities() {
		return municipalities;
	}

	public void setMunicipalities(ArrayList<ACMunicipality> municipalities) {
		this.municipalities = municipalities;
	}
}
