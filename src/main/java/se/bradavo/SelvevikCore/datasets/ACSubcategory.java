/*
 * A subcategory's id and name, plus a parent string that setParent stores.
 */
package se.bradavo.SelvevikCore.datasets;

/**
 * A subcategory of a category.
 */
public class ACSubcategory extends ACNamedItem {
	private String parent;

	public void setParent(String parent) {
		this.parent = parent;
	}
}
