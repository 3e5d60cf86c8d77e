package se.bradavo.SelvevikCore.datasets;

/**
 * A subcategory of a category.
 */
public class ACSubcategory {
	private String id;
	private String name;
	private String parent;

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
}
