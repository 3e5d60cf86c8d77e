/*
 * Drives the app's "more" tab through its two support forms and its shop-safely link, against the
 * running backend. Each test starts the app, switches to the "more" tab and keeps that tab's
 * activity in `more`, which every helper then reads, so `openMoreTab` must run first. A sent form
 * is checked twice: by the toast the screen ends with, and by finding the posted message in
 * `Backend.messages()`. The lookup goes by the sender's name, which carries `System.nanoTime()`,
 * so another run's message cannot match.
 */
package se.bradavo.Selvevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import se.bradavo.SCMV.R;
import se.bradavo.Selvevik.AppDriver;

/** J15: the "more" tab's support forms (checked by the screen, posted to support_url) and its shop-safely page. */
@RunWith(RobolectricTestRunner.class)
public class ACMoreTest {

	/**
	 * Kept so a test can read the tab host's current tag after back presses move between tabs.
	 */
	private ACMain main;
	private ACMore more;

	/**
	 * Sets both fields as a side effect and also returns the tab's activity; the helpers below
	 * assume it has run.
	 */
	private ACMore openMoreTab() {
		main = AppDriver.start();
		main.getTabHost().setCurrentTabByTag("more");
		// The activity is looked up under the same tag the tab host was just switched to.
		return more = (ACMore) main.getLocalActivityManager().getActivity("more");
	}

	private void fill(String name, String email, String message) {
		((EditText) more.findViewById(R.id.more_contact_us_name_edittext)).setText(name);
		((EditText) more.findViewById(R.id.more_contact_us_email_edittext)).setText(email);
		((EditText) more.findViewById(R.id.more_contact_us_message_edittext)).setText(message);
	}

	/** Presses send and waits for the toast it ends with; returns its text. */
	private String sendForToast() {
		// The count is taken before the click, so a toast from an earlier send cannot end the wait
		// early. The wait ends only once the count has grown.
		int toasts = ShadowToast.shownToastCount();
		more.findViewById(R.id.more_contact_us_view_send_button).performClick();
		AppDriver.await("the send toast", () -> ShadowToast.shownToastCount() > toasts);
		// This is the toast whose appearance ended the wait, provided no other toast follows it
		// first.
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns the first support message with that exact name, or null if there is none; callers
	 * assert it is not null.
	 */
	private static JSONObject supportMessageFrom(String name) {
		for (JSONObject m : Backend.messages())
			if (m.optString("kind").equals("support") && m.optString("name").equals(name))
				return m;
		return null;
	}

	private void pressBack() {
		// Sends a full press, down then up, so the screen sees the back key whichever of the two
		// events it handles.
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void customerServiceFormRejectsABadFormThenSendsTheChosenSubject() {
		openMoreTab();
		more.findViewById(R.id.more_customer_service_button).performClick();
		Spinner problem = (Spinner) more.findViewById(R.id.more_contact_us_problem_spinner);
		assertTrue("the customer-service form shows the problem spinner", problem.isShown());
		// The problem spinner is expected to offer five entries.
		assertEquals(5, problem.getCount());

		// The screen's own checks: every failed rule listed in its error dialog, nothing posted.
		String name = "Ada " + System.nanoTime();
		// Each field breaks one rule: the name keeps only its first two characters, the e-mail has
		// no "@", and "Hej" is three characters. So all three errors should be listed together.
		fill(name.substring(0, 2), "ada-at-example", "Hej");
		more.findViewById(R.id.more_contact_us_view_send_button).performClick();
		AppDriver.await("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		String listed = shadowOf(error).getMessage().toString();
		assertTrue(listed, listed.contains(more.getString(R.string.ERROR_NAME_MINIMUM_CHARACTERS)));
		assertTrue(listed, listed.contains(more.getString(R.string.ERROR_EMAIL_FORMAT)));
		assertTrue(listed, listed.contains(more.getString(R.string.ERROR_MESSAGE_MINIMUM_CHARACTERS)));
		// Every send ends in a toast, so zero toasts shows the invalid form never reached the send
		// step.
		assertEquals(0, ShadowToast.shownToastCount());
		// Dismisses the error dialog so the form is in front again for the corrected attempt.
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Mended form, fourth problem chosen: posted with subject code 8, "sent" toast.
		fill(name, "ada@example.se", "The app stops when I open an ad.");
		// Selection index 3 is the fourth entry, yet the backend receives subject "8", so the
		// posted code is not the spinner position.
		problem.setSelection(3);
		assertEquals(more.getString(R.string.INFO_MESSAGE_SENT_OK), sendForToast());
		// Looked up by the full timestamped name, not the two-character one that was rejected.
		JSONObject got = supportMessageFrom(name);
		assertNotNull("support_url got the message", got);
		assertEquals("ada@example.se", got.optString("email"));
		assertEquals("8", got.optString("subject"));
		assertEquals("The app stops when I open an ad.", got.optString("body"));

		// Back leaves the form for the choice list; back on the list goes to the search tab.
		pressBack();
		// After the first back, the choice list's button is visible again, but the tab is still
		// "more".
		assertTrue(more.findViewById(R.id.more_customer_service_button).isShown());
		assertEquals("more", main.getTabHost().getCurrentTabTag());
		pressBack();
		assertEquals("search", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void tipFormPostsNoSubjectAndTheBackendsRefusalShowsFailed() {
		openMoreTab();
		more.findViewById(R.id.more_tip_about_improvements_button).performClick();
		// The tip form hides the spinner that the customer-service form shows.
		assertFalse("the tip form has no problem spinner", more.findViewById(R.id.more_contact_us_problem_spinner).isShown());

		// Blank name passes the screen's length check but not the backend: its non-200 answer shows "failed".
		fill("   ", "bo@example.se", "Dark mode, please.");
		assertEquals(more.getString(R.string.ERROR_MESSAGE_SENT_FAIL), sendForToast());

		// A fresh timestamped name, so the lookup finds this send and not the refused one.
		String name = "Bo " + System.nanoTime();
		fill(name, "bo@example.se", "Dark mode, please.");
		assertEquals(more.getString(R.string.INFO_MESSAGE_SENT_OK), sendForToast());
		JSONObject got = supportMessageFrom(name);
		assertNotNull("support_url got the tip", got);
		// `isNull` is true both for a missing key and for a JSON null, so either form passes.
		assertTrue("no subject on a tip: " + got, got.isNull("subject"));
		assertEquals("Dark mode, please.", got.optString("body"));
	}

	@Test
	public void shopSafelyOpensItsPage() throws Exception {
		openMoreTab();
		more.findViewById(R.id.more_shop_safely_button).performClick();
		Intent view = shadowOf(more).getNextStartedActivity();
		assertNotNull(view);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(more.getString(R.string.more_shop_safely_button_url), view.getDataString());
		// Fetches the linked page over the network, so this test needs the URL to be reachable.
		// The stream is closed by try-with-resources.
		try (InputStream page = new URL(view.getDataString()).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Shop safely"));
		}
	}
}
