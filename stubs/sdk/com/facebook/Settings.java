// Stand-in for the Facebook SDK's settings (analytics). Only the member the app calls; it keeps the choice in memory.
package com.facebook;

import android.content.Context;

public final class Settings {

	private static boolean limitEventAndDataUsage;

	public static void setLimitEventAndDataUsage(Context context, boolean limitEventUsage) {
		limitEventAndDataUsage = limitEventUsage;
	}
}
