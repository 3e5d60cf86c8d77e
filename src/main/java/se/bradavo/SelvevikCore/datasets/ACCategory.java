/*
 * Holds a category's subcategories. getSubcategories returns the live list, not a copy, so callers
 * that add to it change the category itself.
 */
package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

/**
 * A category of a category group, with its subcategories. The list starts empty, as the parsers set
 * it only when the data has one and the "All" row is made without any.
 */
public class ACCategory extends ACNamedItem {
	private String parent;
	private ArrayList<ACSubcategory> subcategories = new ArrayList<ACSubcategory>();

	public void setParent(String parent) {
		this.parent = parent;
	}

	public ArrayList<ACSubcategory> getSubcategories() {
		return subcategories;
	}

	/**
	 * Replaces the list reference; passing null makes getSubcategories return null.
	 */
	public void setSubcategories(ArrayList<ACSubcategory> subcategories) {
		this.subcategories = subcategories;
	}
}
