package se.bradavo.Selvevik.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

/** The start job: the launcher's splash screen goes on to the tab host, search tab current. It also serves as the start command. */
@RunWith(RobolectricTestRunner.class)
public class ACSplashScreenTest {

	@Test
	public void splashScreenReachesTheTabHostWithItsFourTabs() throws Exception {
		Backend.start();
		ACSplashScreen splash = Robolectric.buildActivity(ACSplashScreen.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(ACMain.class.getName(), next.getComponent().getClassName());

		ACMain main = Robolectric.buildActivity(ACMain.class, next).setup().get();
		TabWidget tabs = main.getTabWidget();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			shown.append(i == 0 ? "" : " | ").append(((TextView) tabs.getChildAt(i).findViewById(android.R.id.title)).getText());
		}
		System.out.println("ACMain shows the tabs: " + shown + "; current: " + main.getTabHost().getCurrentTabTag());
		assertEquals(4, tabs.getChildCount());
		assertEquals("search", main.getTabHost().getCurrentTabTag());
		assertEquals(ACAdsList.class, main.getLocalActivityManager().getCurrentActivity().getClass());
	}
}
