/*
 * Tests managing one's own ad: each test places an ad through the insert call, opens it in
 * ACAdView, taps the ad's edit button to reach ACEditAdView, and then removes, renews or edits it
 * with a password. The helpers are used in that order: placeAd gives the ad id, manage gives the
 * manage screen, and choose returns the message of the dialog that answered, or null when
 * ACInsertAd was started instead. The insert and edit parameter maps in ACReferences are static
 * and outlive each test. Tests therefore clear them or save and restore them. AppDriver.await
 * polls until the app's background work has answered.
 */
package se.bradavo.Selvevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.bradavo.Selvevik.AppDriver;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACCategoryGroup;
import se.bradavo.SelvevikCore.datasets.ACEditAd;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.refs.ACReferences.ParameterType;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SCMV.R;

/** J12: manage one's own ad (remove, renew, edit) from the ad view, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ACEditAdViewTest {

	/**
	 * Every ad placed by placeAd gets this as both passwd and passwd_ver, so passing it to choose
	 * is the right password and any other string is a wrong one.
	 */
	static final String PASSWD = "secret1";

	@Test
	public void editOfAnAdPlacedThroughTheAppSendsOnlyTheChangesAndASearchShowsThem() throws Exception {
		AppDriver.start();
		ACReferences.getHashMap(ParameterType.INSERT_AD_PARAMETER_VALUES).clear();	// no draft of a new ad
		int id = placeAd("Forklift driver wanted");
		ACEditAdView manage = manage(id);
		// Choice 3 is edit; null means no dialog appeared and an activity was started instead.
		assertEquals("a dialog instead of the form", null, choose(manage, 3, PASSWD));

		// This intent is the form launch the manage screen asked for; its action extra puts
		// ACInsertAd into edit mode.
		Intent toForm = shadowOf(manage).getNextStartedActivity();
		assertEquals("edit_ad", toForm.getStringExtra("action"));
		// Robolectric does not start the next activity by itself, so the form is built from the
		// recorded intent; setup runs it through create, start and resume.
		ActivityController<ACInsertAd> controller = Robolectric.buildActivity(ACInsertAd.class, toForm).setup();
		ACInsertAd form = controller.get();
		// The form loads the ad and its picture in the background; it counts as ready once
		// continue is enabled and no progress dialog is showing.
		AppDriver.await("the prefilled form and the ad's picture", () -> form.continueButton.isEnabled()
				&& (form.progressDialog == null || !form.progressDialog.isShowing()));
		// The region and category button labels are read only after the form has window focus, as
		// ACInsertAdTest also does.
		controller.windowFocusChanged(true);

		// Prefilled: contact, place, category (not editable), fields, parameter and picture; a job offer has no price row.
		assertEquals("Eva Editor", form.name.getText().toString());
		assertEquals("eva@example.se", form.email.getText().toString());
		assertEquals("Stockholm - Solna", form.regionButton.getText().toString());
		assertEquals(form.getString(R.string.insert_ad_category) + " - Job offers", form.categoryAndTypeButton.getText().toString());
		assertFalse(form.categoryAndTypeButton.isEnabled());
		// texts also reports the selected item of each visible spinner, so the employment choice
		// appears as "Full-time".
		List<String> shown = texts(form.parameterMiddleList);
		assertTrue(shown.toString(), shown.contains("Forklift driver wanted"));
		assertTrue(shown.toString(), shown.contains("Days in the warehouse, forklift licence needed."));
		assertTrue(shown.toString(), shown.contains("Full-time"));
		assertFalse(shown.toString(), shown.contains(form.getString(R.string.insert_ad_ad_information_price)));
		assertEquals(View.VISIBLE, form.imageButtonHolder.getVisibility());

		// Changes the first form field whose text equals the old subject, and only that field.
		edit(form, "Forklift driver wanted", "Forklift driver wanted nights");
		form.continueButton.performClick();

		// What went out with edit_ad: the ad, its password and the changed subject; nothing unchanged.
		HashMap<String, Object> sent = ACReferences.getHashMap(ParameterType.EDIT_AD_PARAMETER_VALUES);
		assertEquals(id, sent.get("ad_id"));
		assertEquals(PASSWD, sent.get("passwd"));
		assertEquals("Forklift driver wanted nights", sent.get("subject"));
		// Each of these keys was prefilled and left untouched, so finding one here would mean an
		// unchanged value was sent.
		for (String unchanged : new String[] {"body", "name", "email", "phone", "phone_hidden", "employment", "category", "category_group", "subcategory"})
			assertFalse(unchanged + " sent: " + sent, sent.containsKey(unchanged));

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.insert_ad_confirmation_view_dialog_title), shadowOf(done).getTitle().toString());
		// Closing the confirmation dialog makes the form finish with RESULT_OK, which is then
		// awaited and checked.
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.await("the form to close", form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		// The result is handed back by hand, as the framework would do; the manage screen finishes
		// when it receives OK.
		shadowOf(manage).receiveResult(toForm, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertTrue(manage.isFinishing());

		HashMap<String, Object> query = new HashMap<String, Object>();
		// Only the edited subject contains "nights", so exactly one hit proves the edit reached
		// the search.
		query.put("q", "forklift nights");
		ArrayList<ACListAd> found = ACSelvevikConnection.fetchAds(manage, query).getAds();
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).getListId());
		assertEquals("Forklift driver wanted nights", found.get(0).getSubject());
	}

	@Test
	public void aWrongPasswordChangesNothingAndForgotPasswordOpensThePasswordPageOfTheAd() throws Exception {
		AppDriver.start();
		int id = placeAd("Night porter wanted");
		ACEditAdView manage = manage(id);
		String wrong = manage.getString(R.string.edit_ad_wrong_password_message);
		// The same wrong-password message answers remove, renew and edit, and a four-character
		// password gets it too.
		assertEquals("remove", wrong, choose(manage, 1, "secret2"));
		assertEquals("renew", wrong, choose(manage, 2, "secret2"));
		assertEquals("edit", wrong, choose(manage, 3, "secret2"));
		assertEquals("too short", wrong, choose(manage, 3, "secr"));
		// No activity was started, so a wrong password never opens the edit form.
		assertEquals(null, shadowOf(manage).getNextStartedActivity());
		// The backend still has the original subject.
		assertEquals("Night porter wanted", ((ACAd) ACSelvevikConnection.fetchAd(adId(id))).getSubject());

		manage.findViewById(R.id.edit_ad_forgot_password).performClick();
		Intent browser = shadowOf(manage).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page opened is the password_url setting with the ad id appended as the id query
		// parameter.
		assertEquals(BLEnvironment.get_settings("password_url") + "?id=" + id, browser.getDataString());

		// Opened without an ad (no extras), each choice still gets an answer.
		ACEditAdView bare = Robolectric.buildActivity(ACEditAdView.class).setup().get();
		assertEquals("remove", wrong, choose(bare, 1, PASSWD));
		assertEquals("renew", wrong, choose(bare, 2, PASSWD));
		assertEquals("edit", wrong, choose(bare, 3, PASSWD));
	}

	@Test
	public void aFailedEditKeepsTheWholeFormForAnotherTry() throws Exception {
		AppDriver.start();
		// This is the same static map the form fills, so it still holds the form's values after
		// the failed call.
		HashMap<String, Object> kept = ACReferences.getHashMap(ParameterType.EDIT_AD_PARAMETER_VALUES);
		kept.clear();	// as after the manage screen of an earlier edit closed
		int id = placeAd("Welder wanted");
		ACEditAdView manage = manage(id);
		assertEquals(null, choose(manage, 3, PASSWD));
		ACInsertAd form = Robolectric.buildActivity(ACInsertAd.class, shadowOf(manage).getNextStartedActivity()).setup().get();
		AppDriver.await("the prefilled form", () -> form.continueButton.isEnabled() && (form.progressDialog == null || !form.progressDialog.isShowing()));
		edit(form, "Welder wanted", "Welder wanted days");
		// The ad is deleted directly through the connection, so the form's edit call meets an ad
		// that no longer exists.
		HashMap<String, Object> delete = adId(id);	// the ad is removed meanwhile, e.g. on the web
		delete.put("passwd", PASSWD);
		ACSelvevikConnection.deleteAdWithId(delete);
		form.continueButton.performClick();

		assertEquals(form.getString(R.string.insert_ad_something_went_wrong_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After a successful send the map held only the changed keys, as the first test shows.
		// After this failure the untouched category and body are back, so a retry sends the whole
		// form.
		assertEquals("4020", kept.get("category"));
		assertEquals("Days in the warehouse, forklift licence needed.", kept.get("body"));
		// The map is cleared so that later tests do not start with this ad's values.
		kept.clear();
	}

	@Test
	public void leavingTheEditFormWhileItsPicturesLoadEndsTheLoaderQuietly() throws Exception {
		AppDriver.start();
		int id = placeAd("Crane operator wanted");
		HashMap<String, Object> query = adId(id);
		query.put("passwd", PASSWD);
		ACEditAd ad = (ACEditAd) ACSelvevikConnection.fetchAd(query);
		ACInsertAd form;
		// Port 0 takes any free port. The socket is never accepted from, so a download from it
		// hangs until the try block closes the socket.
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The picture is inserted at position 0, so the loader tries it first and is still
			// waiting on it when the form is destroyed.
			ad.getImages().add(0, "http://127.0.0.1:" + slow.getLocalPort() + "/images/slow");	// a picture that has not come yet
			// The extras are the ones the manage screen puts on its edit intent, so the form
			// starts in edit mode with the EDIT map.
			Intent intent = new Intent().putExtra("editAd", ad).putExtra("action", "edit_ad").putExtra("passwd", PASSWD)
					.putExtra("editing", "editAd").putExtra("parameterType", ParameterType.EDIT_AD_PARAMETER_VALUES.name());
			ActivityController<ACInsertAd> controller = Robolectric.buildActivity(ACInsertAd.class, intent).setup();
			form = controller.get();
			// The form is destroyed while its loader is blocked on the silent socket.
			controller.pause().stop().destroy();
		}
		// The loader goes on to the ad's own picture and answers; the gone form shows nothing.
		long end = System.currentTimeMillis() + 20000;
		while (!form.imageHandler.hasMessages(0)) {
			assertTrue("the loader did not answer", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// Running the main looper delivers the message to the destroyed form; an empty buttonArray
		// shows it added no picture.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, form.buttonArray.size());
		ACReferences.getHashMap(ParameterType.EDIT_AD_PARAMETER_VALUES).clear();
	}

	@Test
	public void theRightPasswordRemovesTheAdOnceThenItIsAlreadyRemoved() throws Exception {
		AppDriver.start();
		int id = placeAd("Cleaner wanted");
		ACEditAdView manage = manage(id);
		// Choice 1 is remove; the right password gives the removed message.
		assertEquals(manage.getString(R.string.edit_ad_removed_ad_message), choose(manage, 1, PASSWD));
		// For a removed ad, fetchAd returns a bare JSONObject instead of an ACAd.
		assertTrue(ACSelvevikConnection.fetchAd(adId(id)) instanceof JSONObject);	// the ad view no longer shows it

		// A second remove on the same screen gets this literal message, not the resource string
		// used below.
		assertEquals("The ad has already been removed", choose(manage, 1, PASSWD));
		String removed = manage.getString(R.string.edit_ad_already_deleted_message);
		// Once the ad is gone, renew and edit get the already-deleted message and never start the
		// form.
		assertEquals("renew", removed, choose(manage, 2, PASSWD));
		assertEquals("edit", removed, choose(manage, 3, PASSWD));
		assertEquals(null, shadowOf(manage).getNextStartedActivity());
	}

	@Test
	public void aSubcategoryChosenWhileEditingGoesToTheEditMap() {
		AppDriver.start();
		HashMap<String, Object> draft = ACReferences.getHashMap(ParameterType.INSERT_AD_PARAMETER_VALUES);
		// This draft key must survive the choice, showing that the chooser writes only to the map
		// named in the intent.
		draft.put("subcategory", "2041");	// a new ad's draft, to be left alone
		// The intent ACInsertAdCategoryChooser builds in the edit form for Vehicles > Bicycles.
		ACSettings settings = ACSettings.getACSettings(RuntimeEnvironment.getApplication());
		// The categories arrive in the background; until then getCategoriesDataSet returns null.
		AppDriver.await("the categories", () -> settings.getCategoriesDataSet() != null);
		ArrayList<ACCategoryGroup> groups = settings.getCategoriesDataSet().getCategoryGroups();
		// The intent carries list positions, not ids, so the positions of group "1000" and
		// category "1040" are looked up first.
		int group = 0;
		while (!"1000".equals(groups.get(group).getId()))
			group++;
		int category = 0;
		while (!"1040".equals(groups.get(group).getCategories().get(category).getId()))
			category++;
		Intent intent = new Intent().putExtra("insert_ad_category_group_id", group).putExtra("insert_ad_category_id", category)
				.putExtra("parameterType", ParameterType.EDIT_AD_PARAMETER_VALUES.name());
		ACInsertAdSubcategoryChooser chooser = Robolectric.buildActivity(ACInsertAdSubcategoryChooser.class, intent).setup().get();
		// Clicks the first subcategory row; the chooser writes its id and name into the EDIT map
		// named by parameterType.
		shadowOf(chooser.getListView()).performItemClick(0);

		assertEquals("1041", ACReferences.getHashMapValue("subcategory", ParameterType.EDIT_AD_PARAMETER_VALUES));
		assertEquals("Racing bikes", ACReferences.getHashMapValue("category_name", ParameterType.EDIT_AD_PARAMETER_VALUES));
		// Removing the key both checks that the draft kept "2041" and leaves the shared map as it
		// was.
		assertEquals("2041", draft.remove("subcategory"));
	}

	static HashMap<String, Object> adId(int id) {
		HashMap<String, Object> query = new HashMap<String, Object>();
		// The id is sent as a string, unlike the Integer ad_id that the form puts in the edit map.
		query.put("ad_id", String.valueOf(id));
		return query;
	}

	/** Places a job offer with one picture through the app's own insert path, as ACInsertAdConfirmationView does. */
	static int placeAd(String subject) throws Exception {
		// A blank 64x48 JPEG is put into ACReferences.cachedImageInputStream just before
		// newAdInsertImageForImageId runs. The id that call returns becomes image_id0.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		ACReferences.cachedImageInputStream = new ByteArrayInputStream(jpeg.toByteArray());
		HashMap<String, String> images = new HashMap<String, String>();
		images.put("image_id0", ACSelvevikConnection.newAdInsertImageForImageId());
		HashMap<String, Object> ad = new HashMap<String, Object>();
		ad.put("category_group", "4000");
		ad.put("category", "4020");
		ad.put("category_name", "Job offers");
		ad.put("type", "s");
		ad.put("subject", subject);
		ad.put("body", "Days in the warehouse, forklift licence needed.");
		ad.put("employment", "full");
		ad.put("region", "1");
		ad.put("area", "102");
		ad.put("name", "Eva Editor");
		ad.put("email", "eva@example.se");
		ad.put("phone", "070-1234567");
		ad.put("phone_hidden", false);
		ad.put("company_ad", "0");
		ad.put("pay_type", "free");
		ad.put("extra_image_hash", images);
		ad.put("passwd", PASSWD);
		ad.put("passwd_ver", PASSWD);
		// newAdCallWithAction reads the INSERT map, so any draft there is saved, replaced by this
		// ad for the call, and put back afterwards.
		HashMap<String, Object> draft = ACReferences.getHashMap(ParameterType.INSERT_AD_PARAMETER_VALUES);
		HashMap<String, Object> kept = new HashMap<String, Object>(draft);
		draft.clear();
		draft.putAll(ad);
		JSONObject reply = ACSelvevikConnection.newAdCallWithAction(BLEnvironment.API_URL2, ACInsertAd.ACTION_INSERT_AD, ParameterType.INSERT_AD_PARAMETER_VALUES);
		draft.clear();
		draft.putAll(kept);
		// The reply is used as the assertion message, so a failed insert shows why.
		assertEquals(reply.toString(), "TRANS_OK", reply.getJSONObject("newad").getString("status"));
		return reply.getJSONObject("newad").getInt("ad_id");
	}

	/** Opens the ad as a list row does and taps its "edit or remove" button. */
	static ACEditAdView manage(int id) {
		// The extras are those a list row passes when it opens an ad.
		Intent intent = new Intent().putExtra("ad_id", id).putExtra("list_item_position", 0).putExtra("total_ads", -1);
		ACAdView ad = Robolectric.buildActivity(ACAdView.class, intent).setup().get();
		// ACAdView.acAd is static, so the test waits until it holds this ad and the list adapter
		// exists.
		AppDriver.await("the ad", () -> ACAdView.acAd != null && ACAdView.acAd.getListId() == id && ad.getListAdapter() != null);
		// Each row view is built fresh through the adapter and searched for a visible edit button;
		// the first one found is clicked.
		for (int i = 0; i < ad.getListAdapter().getCount(); i++) {
			View button = ad.getListAdapter().getView(i, null, ad.getListView()).findViewById(R.id.ad_view_menu_list_edit_ad_button);
			if (button != null && button.getVisibility() == View.VISIBLE) {
				button.performClick();
				// AppDriver.next returns the ACEditAdView that the click started.
				return AppDriver.next(ad, ACEditAdView.class);
			}
		}
		throw new AssertionError("the ad view shows no edit button");
	}

	/**
	 * Picks remove (1), renew (2) or edit (3), types the password and continues; returns the message of the dialog
	 * shown, or null when the form was started instead.
	 */
	static String choose(ACEditAdView manage, int choice, String password) {
		// The choices 1, 2 and 3 are used directly as view ids of the manage screen's options.
		manage.findViewById(choice).performClick();
		((EditText) manage.findViewById(R.id.edit_ad_password_field)).setText(password);
		// The latest dialog is remembered, so that answer can tell a new dialog from one shown
		// earlier.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		manage.findViewById(R.id.edit_ad_continue).performClick();
		// The call is answered either by a new dialog or by a started activity; peek leaves the
		// intent for the caller to take.
		AppDriver.await("an answer", () -> answer(before) != null || shadowOf(manage).peekNextStartedActivity() != null);
		// Continue is disabled while the call runs, so waiting for it keeps the next choose from
		// clicking while the screen is busy.
		AppDriver.await("the continue button back", () -> manage.findViewById(R.id.edit_ad_continue).isEnabled());
		return answer(before) == null ? null : shadowOf(answer(before)).getMessage().toString();
	}

	/** The dialog shown since {@code before}, other than a progress dialog. */
	static AlertDialog answer(AlertDialog before) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is an AlertDialog, so it is excluded along with no dialog, the earlier
		// dialog and a dismissed one.
		return latest == before || latest instanceof ProgressDialog || latest == null || !latest.isShowing() ? null : latest;
	}

	static void edit(Activity form, String from, String to) {
		for (EditText field : fields(form.findViewById(R.id.insert_ad_parameter_middle_list)))
			if (field.getText().toString().equals(from)) {
				field.setText(to);
				return;
			}
		// Failing here stops the test instead of continuing with nothing edited.
		throw new AssertionError("no field shows " + from);
	}

	/**
	 * Walks the view tree depth first and collects every EditText in layout order.
	 */
	static List<EditText> fields(View v) {
		List<EditText> found = new ArrayList<EditText>();
		if (v instanceof EditText)
			found.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(fields(((ViewGroup) v).getChildAt(i)));
		return found;
	}

	/**
	 * Collects the texts of visible text views and the selections of visible spinners. A Spinner
	 * is itself a ViewGroup, so it is tested before the ViewGroup branch, and its child views are
	 * not walked.
	 */
	static List<String> texts(View v) {
		List<String> found = new ArrayList<String>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			found.add(((TextView) v).getText().toString());
		else if (v instanceof android.widget.Spinner && v.getVisibility() == View.VISIBLE)
			found.add(String.valueOf(((android.widget.Spinner) v).getSelectedItem()));
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				found.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return found;
	}
}
