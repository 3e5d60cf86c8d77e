// Stand-in for AT Internet's (XiTi) tagging library (analytics). Only the members the app calls; it sends nothing.
package com.at;

import android.content.Context;

public class ATTag {

	public static ATTag init(Context context, String subdomain, String siteId) {
		return new ATTag();
	}

	public void setModeDebug(boolean debug) {
	}
}
