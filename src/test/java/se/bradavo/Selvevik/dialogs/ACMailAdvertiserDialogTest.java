/*
 * Drives the mail-the-advertiser dialog from the ad view of catalogue ad 108, found in the search
 * tab's list. `openAdFromTheList` waits for the ad in `ACAdsList`'s static adapter, taps its row
 * and waits for the ad view's list adapter. `clickButton` renders the adapter's rows to find and
 * press a button. `kept` scans `Backend.messages()` for what the backend stored. The first test
 * covers the backend's field errors, a successful send and the remembered sender fields. The
 * second recreates the dialog mid-send and expects the new instance to finish.
 */
package se.bradavo.Selvevik.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import se.bradavo.SCMV.R;
import se.bradavo.Selvevik.AppDriver;
import se.bradavo.Selvevik.activities.ACAdView;
import se.bradavo.Selvevik.activities.ACAdsList;

/** J8: mail the advertiser of a listed ad, from the ad view's e-mail button and from its menu. */
@RunWith(RobolectricTestRunner.class)
public class ACMailAdvertiserDialogTest {

	/** Catalogue ad 108 (a company's job ad, region 1, advertiser jobs@kaffebaren.example): no other job changes it. */
	static final int AD = 108;

	@Test
	public void rejectedThenSentMailIsKeptAndItsSenderRemembered() throws Exception {
		ACAdView adView = openAdFromTheList(AD);
		// `AppDriver.next` picks up the dialog activity that the button click started.
		ACMailAdvertiserDialog dialog = AppDriver.next(clickButton(adView, R.id.ad_view_menu_list_email_button), ACMailAdvertiserDialog.class);
		// The name starts empty because nothing has been sent yet in this test.
		assertEquals("", text(dialog, R.id.mail_advertiser_dialog_your_name_text));

		// The dialog checks nothing: the backend rejects the malformed e-mail and the short message, under their fields.
		fill(dialog, "Eva Mailer", "eva.mailer.example.com", "070-9998877", "Hi");
		dialog.findViewById(R.id.mail_advertiser_dialog_send_button).performClick();
		TextView emailError = dialog.findViewById(R.id.mail_advertiser_dialog_your_email_error);
		// Only the e-mail error is awaited, since the reply comes asynchronously. The other fields
		// are read once that error shows.
		AppDriver.await("the backend's field errors", () -> emailError.getVisibility() == View.VISIBLE);
		assertEquals("Enter a valid e-mail address", emailError.getText().toString());
		assertEquals("Write a message of at least 5 characters", text(dialog, R.id.mail_advertiser_dialog_message_error));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.mail_advertiser_dialog_message_error).getVisibility());
		// Only the fields the backend rejected get a visible error; name and phone stay gone.
		assertEquals(View.GONE, dialog.findViewById(R.id.mail_advertiser_dialog_your_name_error).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.mail_advertiser_dialog_your_phone_error).getVisibility());
		// A rejected send leaves the dialog open.
		assertFalse(dialog.isFinishing());
		// Nothing is stored under the malformed address.
		assertNull(kept("mail", "from", "eva.mailer.example.com"));

		// Corrected and sent with a copy: the mail reaches the advertiser, the dialog closes with its toast.
		fill(dialog, "Eva Mailer", "eva.mailer@example.com", "070-9998877", "Is the job still open?");
		((CheckBox) dialog.findViewById(R.id.mail_advertiser_dialog_send_copy_to_me_checkbox)).setChecked(true);
		dialog.findViewById(R.id.mail_advertiser_dialog_send_button).performClick();
		// Finishing is the sign of a successful send, so the wait keys on it.
		AppDriver.await("the dialog to close", dialog::isFinishing);
		assertEquals(dialog.getString(R.string.mail_advertiser_dialog_toast_hint), ShadowToast.getTextOfLatestToast());
		JSONObject mail = kept("mail", "from", "eva.mailer@example.com");
		assertNotNull(mail);
		assertEquals(AD, mail.getInt("ad"));
		assertEquals("jobs@kaffebaren.example", mail.getString("to"));
		assertEquals("Eva Mailer", mail.getString("name"));
		assertEquals("070-9998877", mail.getString("phone"));
		assertEquals("Is the job still open?", mail.getString("body"));
		// `cc` mirrors the "send a copy to me" checkbox that was set just before the send.
		assertTrue(mail.getBoolean("cc"));

		// Opened again, from the menu this time: name, e-mail and phone are those that went out; the message is new.
		RoboMenu menu = new RoboMenu(adView);
		adView.onCreateOptionsMenu(menu);
		// The menu's mail item must be visible for this ad before it is selected.
		assertTrue(menu.findItem(R.id.ad_view_menu_mail_advertiser).isVisible());
		adView.onOptionsItemSelected(menu.findItem(R.id.ad_view_menu_mail_advertiser));
		ACMailAdvertiserDialog again = AppDriver.next(adView, ACMailAdvertiserDialog.class);
		assertEquals("Eva Mailer", text(again, R.id.mail_advertiser_dialog_your_name_text));
		assertEquals("eva.mailer@example.com", text(again, R.id.mail_advertiser_dialog_your_email_text));
		assertEquals("070-9998877", text(again, R.id.mail_advertiser_dialog_your_phone_number_text));
		// The message field comes back empty, while the three sender fields are filled from the
		// last mail.
		assertEquals("", text(again, R.id.mail_advertiser_dialog_message_text));
	}

	@Test
	public void aMailStillGoingOutWhenTheDialogIsRecreatedEndsInTheNewDialog() throws Exception {
		ACAdView adView = openAdFromTheList(AD);
		// The started intent is captured rather than the activity, so the dialog can be built
		// under an `ActivityController` that can recreate it.
		Intent mail = shadowOf(clickButton(adView, R.id.ad_view_menu_list_email_button)).getNextStartedActivity();
		ActivityController<ACMailAdvertiserDialog> controller = Robolectric.buildActivity(ACMailAdvertiserDialog.class, mail).setup();
		fill(controller.get(), "Rolf Rotate", "rolf.rotate@example.com", "070-1112233", "Still hiring?");
		controller.get().findViewById(R.id.mail_advertiser_dialog_send_button).performClick();
		ACMailAdvertiserDialog recreated = controller.recreate().get();	// the phone is turned while the mail goes out
		// The send began in the old instance, yet it is the recreated instance that must finish
		// and show the toast.
		AppDriver.await("the recreated dialog to close", recreated::isFinishing);
		assertEquals(recreated.getString(R.string.mail_advertiser_dialog_toast_hint), ShadowToast.getTextOfLatestToast());
		// The mail still reaches the backend despite the recreation.
		assertNotNull(kept("mail", "from", "rolf.rotate@example.com"));
	}

	static void fill(ACMailAdvertiserDialog dialog, String name, String email, String phone, String message) {
		((TextView) dialog.findViewById(R.id.mail_advertiser_dialog_your_name_text)).setText(name);
		((TextView) dialog.findViewById(R.id.mail_advertiser_dialog_your_email_text)).setText(email);
		((TextView) dialog.findViewById(R.id.mail_advertiser_dialog_your_phone_number_text)).setText(phone);
		((TextView) dialog.findViewById(R.id.mail_advertiser_dialog_message_text)).setText(message);
	}

	/** The message of that kind ("mail" or "tip") the backend kept with the given value in the given field, or null. */
	static JSONObject kept(String kind, String field, String value) {
		// Returns the first stored message matching both kind and field value, or null if there is
		// none.
		for (JSONObject m : Backend.messages()) {
			if (m.optString("kind").equals(kind) && m.optString(field).equals(value)) {
				return m;
			}
		}
		return null;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Starts the app, taps the ad's row in the search tab's list and waits for the ad view to show the ad. */
	static ACAdView openAdFromTheList(int listId) {
		ACAdsList list = (ACAdsList) AppDriver.start().getLocalActivityManager().getActivity("search");
		// A one-element array because the lambda can only capture effectively final locals, yet
		// the index must come back out of it.
		int[] row = { -1 };
		AppDriver.await("ad " + listId + " in the list", () -> {
			// The static adapter may still be null while the list loads; the loop checks it on
			// every wait poll. If the ad appears more than once, the last matching row wins.
			for (int i = 0; ACAdsList.ads_adapter != null && i < ACAdsList.ads_adapter.getAds().size(); i++) {
				if (ACAdsList.ads_adapter.getAds().get(i).getListId() == listId) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		// The row index is passed as both the position and the id. No view is supplied.
		ACAdsList.listView.performItemClick(null, row[0], row[0]);
		ACAdView adView = AppDriver.next(list, ACAdView.class);
		// A non-null list adapter marks the ad as loaded into the view.
		AppDriver.await("the ad view", () -> adView.getListAdapter() != null);
		return adView;
	}

	/** Clicks the button of the ad view's buttons row, as its adapter binds it; returns the ad view (which starts what it opens). */
	static ACAdView clickButton(ACAdView adView, int buttonId) {
		ListAdapter adapter = adView.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is rendered fresh with no convert view, and the first row containing the id
			// is used.
			View button = adapter.getView(i, null, adView.getListView()).findViewById(buttonId);
			if (button != null) {
				// The button must be visible; a hidden button fails here instead of being clicked.
				assertEquals(View.VISIBLE, button.getVisibility());
				button.performClick();
				return adView;
			}
		}
		// Reached only when no row contains a view with that id.
		throw new AssertionError("no button row in the ad view");
	}
}
