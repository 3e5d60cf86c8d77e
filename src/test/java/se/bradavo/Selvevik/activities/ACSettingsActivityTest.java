/*
 * Checks the Facebook data-use switch reached through the search tab's options menu.
 * `openFromMenu` fills a `RoboMenu` through `ACAdsList.onCreateOptionsMenu` and finds the settings
 * item by its title text. It then selects that item and takes the started `ACSettingsActivity`
 * through `AppDriver.next`. The test flips the toggle, reopens the screen the same way to see the
 * choice kept, and reads the limit directly from `com.facebook.Settings` by reflection.
 */
package se.bradavo.Selvevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import se.bradavo.SCMV.R;
import se.bradavo.Selvevik.AppDriver;

/** J16: the search tab's "settings" menu item opens the Facebook data-use switch, whose choice is kept. */
@RunWith(RobolectricTestRunner.class)
public class ACSettingsActivityTest {

	/** Opens the search tab's menu and picks its "settings" item. */
	private static ACSettingsActivity openFromMenu(ACAdsList ads) {
		RoboMenu menu = new RoboMenu(ads);
		ads.onCreateOptionsMenu(menu);
		// The item is matched by its title string, not by id. If several items match, the last one
		// wins; if none match, the assertion below fails.
		MenuItem settings = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(ads.getString(R.string.ads_list_menu_choose_settings)))
				settings = menu.getItem(i);
		assertNotNull("the search tab's menu has a settings item", settings);
		// `true` means the activity handled the selection itself.
		assertTrue(ads.onOptionsItemSelected(settings));
		return AppDriver.next(ads, ACSettingsActivity.class);
	}

	/** The data-use limit last handed to the Facebook stand-in. */
	private static boolean facebookLimitsDataUse() throws Exception {
		// `setAccessible` lets the read succeed whatever the field's access. `getBoolean(null)`
		// works because the field is static.
		Field f = com.facebook.Settings.class.getDeclaredField("limitEventAndDataUsage");
		f.setAccessible(true);
		return f.getBoolean(null);
	}

	@Test
	public void toggleSwitchesFacebookDataUseAndTheChoiceIsKept() throws Exception {
		ACAdsList ads = (ACAdsList) AppDriver.start().getLocalActivityManager().getActivity("search");
		ACSettingsActivity screen = openFromMenu(ads);
		ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.toggle_fb);
		TextView text = (TextView) screen.findViewById(R.id.fb_settings_tview);
		// The switch starts checked, and the label must show the "on" text.
		assertTrue("sharing starts on", toggle.isChecked());
		assertEquals(screen.getString(R.string.fb_settings_text_is_on), text.getText().toString());

		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertEquals(screen.getString(R.string.fb_settings_text_is_off), text.getText().toString());
		// The relation is inverted: toggle off means the limit is true.
		assertTrue("off limits Facebook's data use", facebookLimitsDataUse());

		// Opened again, the screen shows the kept choice; switching back lifts the limit.
		screen = openFromMenu(ads);
		toggle = (ToggleButton) screen.findViewById(R.id.toggle_fb);
		text = (TextView) screen.findViewById(R.id.fb_settings_tview);
		assertFalse("the choice is kept", toggle.isChecked());
		assertEquals(screen.getString(R.string.fb_settings_text_is_off), text.getText().toString());
		toggle.performClick();
		assertEquals(screen.getString(R.string.fb_settings_text_is_on), text.getText().toString());
		assertFalse("on lifts the limit", facebookLimitsDataUse());
	}
}
