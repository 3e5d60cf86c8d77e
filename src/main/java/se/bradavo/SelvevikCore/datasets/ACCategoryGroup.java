/*
 * Holds a category group's categories. getCategories hands out the live list, so adding to it
 * changes the group; setCategories swaps the reference whole.
 */
package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

/**
 * A category group with its categories. The list starts empty, as the parsers set it only when the
 * data has one and the "All categories" row is made without any.
 */
public class ACCategoryGroup extends ACNamedItem {
	private ArrayList<ACCategory> categories = new ArrayList<ACCategory>();

	public ArrayList<ACCategory> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<ACCategory> categories) {
		this.categories = categories;
	}
}
