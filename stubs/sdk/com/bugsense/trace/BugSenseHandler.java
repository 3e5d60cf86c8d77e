// Stand-in for the BugSense crash-reporting SDK. Only the member the app calls; it reports nothing.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void setup(Context context, String apiKey, Boolean sendAnalytics) {
	}
}
