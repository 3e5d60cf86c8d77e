// Stand-in for AT Internet's (XiTi) tag parameters (analytics). Only the members the app calls; it sends nothing.
package com.at;

public class ATParams {

	public enum clicType { action }

	public void setLevel2(String level2) {
	}

	public void setPage(String page) {
	}

	public void setCustomCritera(String position, String value) {
	}

	public void xt_click(String level2, String name, clicType type) {
	}

	public void xt_sendTag() {
	}
}
