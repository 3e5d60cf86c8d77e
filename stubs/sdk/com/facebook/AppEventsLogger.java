// Stand-in for the Facebook SDK's app-events logger (analytics). Only the members the app calls; it sends nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
	}

	public static void deactivateApp(Context context, String applicationId) {
	}

	public static AppEventsLogger newLogger(Context context, String applicationId) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
	}
}
