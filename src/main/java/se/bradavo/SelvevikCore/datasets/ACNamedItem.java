/*
 * The base of every list item. id and name are plain strings that stay null until set, and
 * ACNamedItemsAdapter shows getName on each row.
 */
package se.bradavo.SelvevikCore.datasets;

/**
 * The id and name that every region, city, municipality, subarea, category group, category and
 * subcategory has, and that the lists show.
 */
public abstract class ACNamedItem {
	private String id;
	private String name;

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
}
