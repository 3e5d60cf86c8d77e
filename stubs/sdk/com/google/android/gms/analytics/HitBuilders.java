// Stand-in for Google Analytics v4's hit builders (analytics). Only the members the app calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}

	public static class EventBuilder {
		public EventBuilder setCategory(String category) {
			return this;
		}

		public EventBuilder setAction(String action) {
			return this;
		}

		/**
		 * Always an empty map here; the library's map carries the category and action that were
		 * set.
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
