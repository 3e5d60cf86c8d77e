/*
 * Stands in for LocalActivityManager inside the tab host. Each tab id builds its activity once,
 * keeps it in the map and returns its window, and later calls for the same id reuse that activity.
 */
package se.bradavo.Selvevik;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Starts a tab's activity as Robolectric starts activities (the platform's own path needs a device's
 * ActivityThread): created, started and resumed, its window's view handed to the TabHost.
 */
@Implements(LocalActivityManager.class)
public class TabActivityManagerShadow {

	private final HashMap<String, Activity> activities = new HashMap<String, Activity>();
	private Activity current;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// Switching back to a tab makes its existing activity current again without running its
		// lifecycle again; the new intent is then ignored.
		current = activities.get(id);
		if (current == null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// The lifecycle runs in the same order as on a device, and postCreate gets no saved
			// state.
			current = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
			activities.put(id, current);
		}
		return current.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}
}
