/*
 * Holds an app string, which starts null, and an integer specification, which starts at 0.
 */
package se.bradavo.SelvevikCore.datasets;

public class ACVersionDataSet {
	String app = null;
	int specification;
	
	public void setApp(String app) {
		this.app = app;
	}

	public String getApp() {
		return app;
	}

	public void setSpecification(int specification) {
		this.specification = specification;
	}

	public int getSpecification() {
		return specification;
	}
}
