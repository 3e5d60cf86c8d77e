package se.bradavo.SelvevikCore.datasets;

import java.util.ArrayList;

/**
 * A category of a category group, with its subcategories. The list starts empty, as the parsers set
 * it only when the data has one and the "All" row is made without any.
 */
public class ACCategory {
	private String id;
	private String name;
	private String parent;
	private ArrayList<ACSubcategory> subcategories = new ArrayList<ACSubcategory>();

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

	public void setParent(String parent) {
		this.parent = parent;
	}

	public ArrayList<ACSubcategory> getSubcategories() {
		return subcategories;
	}

	public void setSubcategories(ArrayList<ACSubcategory> subcategories) {
		this.subcategories = subcategories;
	}
}
