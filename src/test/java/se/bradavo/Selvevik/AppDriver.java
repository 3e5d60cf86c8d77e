/*
 * A test helper that boots the app in Robolectric through its splash screen and steps activities
 * forward from the intents they start. Every wait goes through await, which idles the main looper
 * between checks so UI work posted by the app's threads runs. placeAds and removeAds call the
 * app's own connection class, and the tests call them after start has launched the backend.
 */
package se.bradavo.Selvevik;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;

import backend.Backend;
import se.bradavo.Selvevik.activities.ACMain;
import se.bradavo.Selvevik.activities.ACSplashScreen;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;

/** Drives the app as a user does: from its launcher, against the backend replacement, waiting for its threads. */
public final class AppDriver {

	private AppDriver() {
	}

	/** Starts the backend and the launcher; returns the tab host the splash screen goes on to. */
	public static ACMain start() {
		Backend.start();
		ACSplashScreen splash = Robolectric.buildActivity(ACSplashScreen.class).setup().get();
		// A one-element array, because the lambda can only capture effectively final locals yet
		// must hand back the intent it found.
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the array keeps it for the
		// build below.
		await("the splash screen to start the tab host", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(ACMain.class, next[0]).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's threads work; fails after 20 s. */
	public static void await(String what, BooleanSupplier condition) {
		// A wall-clock deadline; with 50 ms sleeps this allows about 400 polls.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs whatever the app's threads posted to the UI thread since the last
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that holds right at the
			// deadline still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Builds and shows the activity that the given one started last, with its intent. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
		// The class name doubles as the failure message, so a wrong activity shows which one was
		// started.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Places ski ads "Pagetest skis 1..count" in Stockholm through the app's connection layer (password pager1); returns their ids. */
	public static List<Integer> placeAds(int count) throws JSONException {
		List<Integer> ids = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			HashMap<String, Object> ad = new HashMap<>();
			// Each pair becomes one form field. price is 100 + i, so with count 3 the prices are
			// 101, 102 and 103.
			for (String[] kv : new String[][] {{"category", "3020"}, {"type", "s"}, {"condition", "used"}, {"price", "" + (100 + i)},
					{"subject", "Pagetest skis " + i}, {"body", "Skis for the paging test."}, {"name", "Page Tester"}, {"email", "pager@example.com"},
					{"region", "1"}, {"area", "101"}, {"passwd", "pager1"}, {"passwd_ver", "pager1"}})
				ad.put(kv[0], kv[1]);
			JSONObject reply = ACSelvevikConnection.adCallWithActionAndParameters("insert_ad", ad).getJSONObject("newad");
			// Any other status fails the test with the whole reply, before ad_id is read.
			assertTrue(reply.toString(), "TRANS_OK".equals(reply.getString("status")));
			ids.add(reply.getInt("ad_id"));
		}
		return ids;
	}

	/** Removes ads that placeAds placed. */
	public static void removeAds(List<Integer> ids) {
		for (int id : ids) {
			HashMap<String, Object> delete = new HashMap<>();
			delete.put("ad_id", id);
			delete.put("passwd", "pager1");
			ACSelvevikConnection.deleteAdWithId(delete);
		}
	}
}
