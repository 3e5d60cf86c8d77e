/*
 * Starts the app with `AppDriver.start`, which goes from the splash screen to `ACMain`. It then
 * checks that the tab host has four tabs, that "search" is current, and that the current activity
 * is an `ACAdsList`.
 */
package se.bradavo.Selvevik.activities;

import static org.junit.Assert.assertEquals;

import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.bradavo.Selvevik.AppDriver;

/** The start job: the launcher's splash screen goes on to the tab host, search tab current. It also serves as the start command. */
@RunWith(RobolectricTestRunner.class)
public class ACSplashScreenTest {

	@Test
	public void splashScreenReachesTheTabHostWithItsFourTabs() {
		ACMain main = AppDriver.start();
		TabWidget tabs = main.getTabWidget();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			// Each tab indicator's label is read from its `android.R.id.title` view and joined
			// with " | ".
			shown.append(i == 0 ? "" : " | ").append(((TextView) tabs.getChildAt(i).findViewById(android.R.id.title)).getText());
		}
		// Printed before the assertions, so the tabs show in the output even when one of the
		// assertions fails.
		System.out.println("ACMain shows the tabs: " + shown + "; current: " + main.getTabHost().getCurrentTabTag());
		assertEquals(4, tabs.getChildCount());
		assertEquals("search", main.getTabHost().getCurrentTabTag());
		assertEquals(ACAdsList.class, main.getLocalActivityManager().getCurrentActivity().getClass());
	}
}
