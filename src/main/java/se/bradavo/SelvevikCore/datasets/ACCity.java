/*
 * A city's id and name, plus a URL that setUrl stores.
 */
package se.bradavo.SelvevikCore.datasets;

/**
 * A city of a region.
 */
public class ACCity extends ACNamedItem {
	private String url;

	public void setUrl(String url) {
		this.url = url;
	}
}
