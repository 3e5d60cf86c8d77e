package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

/**
 * A category group with its categories. The list starts empty, as the parsers set it only when the
 * data has one and the "All categories" row is made without any.
 */
public class ACCategoryGroup {
	private String id;
	private String name;
	private ArrayList<ACCategory> categories = new ArrayList<ACCategory>();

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

	public ArrayList<ACCategory> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<ACCategory> categories) {
		this.categories = categories;
	}
}
