/*
 * Tests placing an ad from the insert tab, from the category and region choosers through pictures
 * and field errors to the confirmation screen and a search that finds the ad. openTab resets the
 * static form state and opens ACMain's insert tab. choose and cancel follow the chooser activities
 * the form starts, and returnTo hands each result back as the framework would. picture answers the
 * camera or gallery request with a generated JPEG that carries an EXIF orientation, served through
 * MediaStoreStandIn. Results are read from the static INSERT map, from the form's rows, and from
 * the backend's search and ad view.
 */
package se.bradavo.Selvevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.*;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.bradavo.Selvevik.AppDriver;
import se.bradavo.Selvevik.adapters.ACInsertAdParametersAdapter;
import se.bradavo.SCMV.R;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SelvevikCore.datasets.ACRegion;
import se.bradavo.SelvevikCore.parameters.ACAdParameter;
import se.bradavo.SelvevikCore.parameters.ACParameter;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;

/** Placing an ad from the insert-ad tab (J13), and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ACInsertAdTest {

	static final ACReferences.ParameterType INSERT = ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES;
	/**
	 * These are button view ids; the ACInsertAd.CATEGORY and ACInsertAd.REGION constants passed
	 * next to them are request codes.
	 */
	static final int CATEGORY = R.id.insert_ad_ad_information_category_and_type_button, REGION = R.id.insert_ad_location_region_button;

	@Test
	public void placesAnAdWithPicturesThatASearchThenFinds() throws Exception {
		ACInsertAd form = openTab();
		// Each name picks a row in the next chooser in turn: group first, then category.
		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Real estate", "Apartments");
		choose(form, REGION, ACInsertAd.REGION, "Stockholm", "Stockholm", "Södermalm");
		// The button labels are refreshed only after the form gets window focus.
		form.onWindowFocusChanged(true);
		assertEquals("Stockholm - Södermalm", text(form, REGION));
		assertEquals("Category - Apartments", text(form, CATEGORY));
		field(form, "Title").setText("Sunny attic flat zebrafinch");
		field(form, "Description").setText("Two rooms under the roof with a view over the water.");
		field(form, "Price").setText("3400000");
		field(form, "Living area").setText("61");
		select(form, "Rooms", "2");
		type(form, R.id.insert_ad_personal_information_name_text, "Ulla Sten");
		type(form, R.id.insert_ad_personal_information_email_text, "ulla.sten@example.com");
		type(form, R.id.insert_ad_personal_information_phone_number_text, "070-9990001");

		// A 1300x700 camera picture with EXIF orientation 6, then a 200x100 gallery picture with
		// orientation 1; each call returns the id the upload got.
		String title = picture(form, form.findViewById(R.id.insert_ad_picture_add_picture_button), ACInsertAd.IMAGE, true, 1300, 700, 6);
		String extra = picture(form, form.findViewById(R.id.insert_ad_picture_add_extra_picture_button), ACInsertAd.EXTRA_IMAGE, false, 200, 100, 1);
		Button thumbnail = (Button) form.findViewById(R.id.insert_ad_picture_add_picture_image_holder);
		assertEquals(View.VISIBLE, thumbnail.getVisibility());
		assertNotNull("the thumbnail", thumbnail.getCompoundDrawables()[1]);
		BufferedImage uploaded = ImageIO.read(new URL("http://127.0.0.1:18080/images/" + title));
		// Orientation 6 turns the 1300x700 picture upright to 700x1300, and the expected 350x650
		// is exactly half of that.
		assertEquals("rotated by EXIF 6 and scaled towards 640", "350x650", uploaded.getWidth() + "x" + uploaded.getHeight());

		form.findViewById(R.id.insert_ad_continue_button).performClick();
		ACInsertAdConfirmationView confirm = AppDriver.next(form, ACInsertAdConfirmationView.class);
		type(confirm, R.id.insert_ad_confirmation_view_password_text, "zebra12");
		type(confirm, R.id.insert_ad_confirmation_view_repeat_password_text, "zebra12");
		((ViewGroup) confirm.findViewById(R.id.insert_ad_confirmation_view_confirm_frame)).getChildAt(0).performClick();
		assertEquals("Thank you", dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The confirmation's result goes back to the form under the INSERT request code, and the
		// form then clears itself.
		returnTo(form, confirm, ACInsertAd.INSERT);
		// The form is emptied for the next ad, which keeps the region and municipality (not the subarea).
		form.onWindowFocusChanged(true);
		assertEquals("Stockholm - Stockholm", text(form, REGION));
		// Only the region and municipality ids stay in the map; subarea is gone and prints as
		// null.
		assertEquals("1/101/null", ACReferences.getHashMapValue("region", INSERT) + "/" + ACReferences.getHashMapValue("area", INSERT) + "/"
				+ ACReferences.getHashMapValue("subarea", INSERT));
		assertEquals(null, ACReferences.getHashMapValue("subject", INSERT));

		HashMap<String, Object> query = new HashMap<String, Object>();
		query.put("q", "zebrafinch");
		// The unusual word in the title makes this ad the only hit.
		ArrayList<ACListAd> found = ACSelvevikConnection.fetchAds(form, query).getAds();
		assertEquals(1, found.size());
		assertEquals("Sunny attic flat zebrafinch", found.get(0).getSubject());
		HashMap<String, Object> view = new HashMap<String, Object>();
		view.put("ad_id", "" + found.get(0).getListId());
		ACAd ad = (ACAd) ACSelvevikConnection.fetchAd(view);
		assertEquals("Stockholm/Stockholm/Södermalm", ad.getRegion() + "/" + ad.getArea() + "/" + ad.getSubarea());
		// The title picture comes first and the extra picture second.
		assertEquals(Arrays.asList("http://127.0.0.1:18080/images/" + title, "http://127.0.0.1:18080/images/" + extra), ad.getImages());
		// A TreeMap sorts the parameters by id, so the expected string does not depend on their
		// order.
		TreeMap<String, String> params = new TreeMap<String, String>();
		for (ACAdParameter p : ad.getParameters())
			params.put(p.getId(), p.getValue());
		assertEquals("{rooms=2, size=61}", params.toString());

		// The contact details are remembered for the next ad.
		ACInsertAd next = Robolectric.buildActivity(ACInsertAd.class).setup().get();
		assertEquals("ulla.sten@example.com", text(next, R.id.insert_ad_personal_information_email_text));
	}

	@Test
	public void theFormIsBuiltFromTheCategoryParameters() throws Exception {
		ACInsertAd form = openTab();
		// These views lie outside the parameter list, so the same objects are checked after each
		// rebuild.
		View zipcode = form.findViewById(R.id.insert_ad_location_zipcode_text), whatsapp = form.findViewById(R.id.insert_ad_usewhatsapp_checkbox);
		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Real estate", "Apartments");
		// rows gives one bracket per row, such as "[Title]". A spinner row shows its items sorted
		// and joined by "/", and "-" is a row without text.
		String apartments = rows(form);
		assertEquals("[For rent/For sale/To rent/Wanted][Title][-][1/2/3/4/5/6/Rooms][Living area (m²) (optional)][Balcony][Description][Price]"
				+ "[Currency/euro/kr]", apartments);
		assertEquals(View.VISIBLE, zipcode.getVisibility());
		assertEquals(View.GONE, whatsapp.getVisibility());
		// A checkbox and the description keep their state when the form is built again for a new category choice.
		((CheckedTextView) row(form, "Balcony").findViewById(R.id.text1)).performClick();
		field(form, "Description").setText("Two rooms.\nFacing <south>");
		// Choosing the same category again rebuilds every row.
		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Real estate", "Apartments");
		assertEquals(Boolean.TRUE, ACReferences.getHashMapValue("balcony", INSERT));
		assertTrue("Balcony shows unchecked but is sent", ((CheckedTextView) row(form, "Balcony").findViewById(R.id.text1)).isChecked());
		assertEquals("Two rooms.\nFacing <south>", field(form, "Description").getText().toString());
		// Appending to the field updates "body" in the map at once, with no continue press.
		field(form, "Description").append(" Lift.");
		assertEquals("Two rooms.\nFacing <south> Lift.", ACReferences.getHashMapValue("body", INSERT));
		// Another type rebuilds the form: no price for a rental.
		select(form, null, "For rent");
		awaitForm(form);
		// Picking "For rent" stores type "u" and rebuilds the form without the price row.
		assertEquals("u", ACReferences.getHashMapValue("type", INSERT));
		assertEquals(apartments.replace("[Price]", ""), rows(form));

		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Jobs", "Job offers");
		// Job offers has no price row, and the zip code field is hidden for it.
		assertEquals("no_price_param: no price row", "[Title][-][Employment/Full-time/Part-time/Summer job][Description][Currency/euro/kr]", rows(form));
		assertEquals(View.GONE, zipcode.getVisibility());

		// This category has three chooser levels: group, category and subcategory.
		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Home", "Electronics", "Phones");
		form.onWindowFocusChanged(true);
		assertEquals("Category - Phones", text(form, CATEGORY));
		assertEquals("[For sale/Wanted][Title][-][Condition/New/Used][Description][Price][Currency/euro/kr]", rows(form));
		assertEquals(View.VISIBLE, whatsapp.getVisibility());
		// The subcategory is posted as the category; group and name stay at home.
		HashMap<String, Object> posted = ACSelvevikConnection.fixAdParameterValues(INSERT);
		assertEquals("2041", posted.get("category"));
		assertTrue(posted.toString(), !posted.containsKey("subcategory") && !posted.containsKey("category_group") && !posted.containsKey("category_name"));
	}

	@Test
	public void aSpinnerStoresTheValueItShowsAndItsTitleClearsIt() throws Exception {
		ACInsertAd form = openTab();
		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Real estate", "Apartments");
		select(form, "Rooms", "2");
		assertEquals("2", ACReferences.getHashMapValue("rooms", INSERT));
		// Selecting the spinner's title row removes the key instead of storing the title.
		select(form, "Rooms", "Rooms");	// back on the title row it started on
		assertEquals(null, ACReferences.getHashMapValue("rooms", INSERT));

		// A value with an empty title is left out of the spinner; the others keep their own values.
		ACParameter fuel = new ACParameter(new JSONObject("{'name':'fuel','label':'Fuel','type':'dropdownlist','values':"
				+ "[{'id':'0','value':''},{'id':'1','value':'Petrol'},{'id':'2','value':'Diesel'}]}"));
		ACInsertAdParametersAdapter adapter = new ACInsertAdParametersAdapter(form, INSERT);
		adapter.addParameters(new ArrayList<ACParameter>(List.of(fuel)));
		// The row is built once before the value is set, and again afterwards to read what it
		// shows.
		adapter.getView(0, null, null);
		// Position 2 stores id "2" and shows Diesel, so the stored value is the value's own id,
		// not a position counted with the dropped empty value.
		adapter.setParameterValues(0, 2);
		assertEquals("2", ACReferences.getHashMapValue("fuel", INSERT));
		Spinner shown = (Spinner) adapter.getView(0, null, null).findViewById(R.id.insert_ad_parameters_spinner_one);
		assertEquals("Diesel", shown.getSelectedItem());
	}

	@Test
	public void continueSendsTheFormAndShowsTheFieldErrorsUnderTheirFields() throws Exception {
		ACInsertAd form = openTab();
		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Real estate", "Apartments");
		choose(form, REGION, ACInsertAd.REGION, "Västra Götaland", "Göteborg", "Hisingen");
		field(form, "Title").setText("X");
		type(form, R.id.insert_ad_personal_information_name_text, "Bo Ek");
		// The e-mail has no "@", so it must be rejected.
		type(form, R.id.insert_ad_personal_information_email_text, "bo.ek-at-example");
		((CheckBox) form.findViewById(R.id.insert_ad_personal_information_hide_phone_number_check_box)).setChecked(true);
		form.findViewById(R.id.insert_ad_continue_button).performClick();
		// Because of the errors, continue starts no confirmation screen.
		assertEquals("no confirmation", null, shadowOf(form).getNextStartedActivity());
		assertEquals(View.VISIBLE + " Enter a valid e-mail address", form.findViewById(R.id.insert_ad_email_error).getVisibility() + " " + text(form, R.id.insert_ad_email_error));
		// A region was chosen, so its error stays hidden.
		assertEquals(View.GONE, form.findViewById(R.id.insert_ad_region_error).getVisibility());
		assertEquals("Write a title of at least 3 characters", error(form, "Title"));
		assertEquals("Choose rooms", error(form, "Rooms"));

		HashMap<String, Object> posted = ACSelvevikConnection.fixAdParameterValues(INSERT);
		// The area is posted as "301:3012", the municipality and subarea ids of Hisingen joined by
		// a colon.
		assertEquals("3/301:3012", posted.get("region") + "/" + posted.get("area"));
		assertEquals(Boolean.TRUE, posted.get("phone_hidden"));
		// The company_ad, pay_type and type values are posted even though the test never set them.
		assertEquals("Bo Ek/0/free/s", posted.get("name") + "/" + posted.get("company_ad") + "/" + posted.get("pay_type") + "/" + posted.get("type"));

		// Backing out of the region chooser clears the location.
		cancel(form, REGION, ACInsertAd.REGION);
		assertEquals("Choose region", text(form, REGION));
		assertTrue(!ACReferences.getHashMap(INSERT).containsKey("region") && !ACReferences.getHashMap(INSERT).containsKey("area"));
		// Without an area parameter the region alone is asked; its first municipality becomes the area.
		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Leisure", "Sports equipment");
		choose(form, REGION, ACInsertAd.REGION, "Uppsala");
		assertEquals("2/201", ACReferences.getHashMapValue("region", INSERT) + "/" + ACReferences.getHashMapValue("area", INSERT));
		// A region the backend lists without municipalities is taken alone.
		ArrayList<ACRegion> regions = ACSettings.getACSettings(form).getRegionsDataSet().getRegions();
		ACRegion gotland = new ACRegion();
		gotland.setId("9");
		gotland.setName("Gotland");
		regions.add(gotland);
		choose(form, REGION, ACInsertAd.REGION, "Gotland");
		// Gotland is removed right after the choice, so later choosers see the usual regions.
		regions.remove(gotland);
		// With no municipalities, only the region id is stored and area stays null.
		assertEquals("9/null", ACReferences.getHashMapValue("region", INSERT) + "/" + ACReferences.getHashMapValue("area", INSERT));
	}

	@Test
	public void pictureIdsFollowAddChangeAndDelete() throws Exception {
		ACInsertAd form = openTab();
		// Racing bikes allows two extra pictures besides the title picture.
		choose(form, CATEGORY, ACInsertAd.CATEGORY, "Vehicles", "Bicycles", "Racing bikes");
		Button addExtra = (Button) form.findViewById(R.id.insert_ad_picture_add_extra_picture_button);
		String first = picture(form, form.findViewById(R.id.insert_ad_picture_add_picture_button), ACInsertAd.IMAGE, false, 120, 90, 1);
		String second = picture(form, addExtra, ACInsertAd.EXTRA_IMAGE, false, 120, 90, 1);
		String third = picture(form, addExtra, ACInsertAd.EXTRA_IMAGE, true, 90, 120, 3);
		// images sorts the keys, so the ids are compared in slot order 0, 1, 2.
		assertEquals("{image_id0=" + first + ", image_id1=" + second + ", image_id2=" + third + "}", images());
		// Once the two extras are added, the add-extra button is disabled.
		assertTrue("two extras is the limit of Bicycles", !addExtra.isEnabled());
		// This row holds only the extra pictures' thumbnails; the title picture has its own
		// holder.
		TableRow thumbnails = (TableRow) ((TableLayout) form.findViewById(R.id.insert_ad_picture_table)).getChildAt(0);
		assertEquals(2, thumbnails.getChildCount());

		// A changed picture takes the new upload's id.
		String changed = picture(form, thumbnails.getChildAt(0), ACInsertAd.CHANGE_IMAGE, false, 100, 100, 1);
		assertEquals("{image_id0=" + first + ", image_id1=" + changed + ", image_id2=" + third + "}", images());

		// Deleting the title picture moves the others down one place.
		form.findViewById(R.id.insert_ad_picture_add_picture_image_holder).performClick();
		ACInsertAdPictureChooser chooser = AppDriver.next(form, ACInsertAdPictureChooser.class);
		chooser.findViewById(R.id.insert_ad_picture_chooser_delete_picture_button).performClick();
		returnTo(form, chooser, ACInsertAd.CHANGE_IMAGE);
		// The ids move down: the changed extra becomes slot 0, the third picture slot 1, and slot
		// 2 is gone.
		assertEquals("{image_id0=" + changed + ", image_id1=" + third + "}", images());
		assertEquals(1, thumbnails.getChildCount());
		// With one extra left, the add-extra button is enabled again.
		assertTrue(addExtra.isEnabled());
	}

	@Test
	public void theConfirmationChecksThePasswordTwiceUnlessThereIsAnAccount() throws Exception {
		ACInsertAd form = openTab();
		ACInsertAdConfirmationView confirm = Robolectric.buildActivity(ACInsertAdConfirmationView.class,
				new Intent(form, ACInsertAdConfirmationView.class).putExtra("has_account", false)).setup().get();
		View publish = ((ViewGroup) confirm.findViewById(R.id.insert_ad_confirmation_view_confirm_frame)).getChildAt(0);
		type(confirm, R.id.insert_ad_confirmation_view_password_text, "abcde");
		type(confirm, R.id.insert_ad_confirmation_view_repeat_password_text, "abcdf");
		// "abcde" and "abcdf" differ, so publishing shows the password error and stores no passwd.
		publish.performClick();
		assertEquals("Password error", dialogTitle());
		assertEquals(null, ACReferences.getHashMapValue("passwd", INSERT));

		// With an account no password is asked.
		ACInsertAdConfirmationView withAccount = Robolectric.buildActivity(ACInsertAdConfirmationView.class,
				new Intent(form, ACInsertAdConfirmationView.class).putExtra("has_account", true)).setup().get();
		// With an account, the password frame is not in the layout at all, so findViewById returns
		// null.
		assertEquals(null, withAccount.findViewById(R.id.insert_ad_confirmation_view_password_frame));
	}

	// ------------------------------------------------------------------ driving the form

	/** Opens the insert-ad tab as after a fresh start (the form's map and names are static: a new process starts without them). */
	static ACInsertAd openTab() {
		// This call creates the static maps, so getHashMap below has a map to clear.
		ACReferences ref = ACReferences.getACReferences();	// creates the maps on first use
		ACReferences.getHashMap(INSERT).clear();
		// The place names are static fields that a new process would not have, so they are reset
		// too.
		ref.insert_ad_region_name = ref.insert_ad_municipality_name = ref.insert_ad_subarea_name = null;
		ACMain main = AppDriver.start();
		main.getTabHost().setCurrentTabByTag("insert_ad");
		// The tab's activity runs inside ACMain and is taken from its LocalActivityManager.
		ACInsertAd form = (ACInsertAd) main.getLocalActivityManager().getActivity("insert_ad");
		awaitForm(form);
		return form;
	}

	static void awaitForm(ACInsertAd form) {
		// Continue is enabled once the form has finished building, so this is the readiness signal
		// for every step.
		AppDriver.await("the insert form", () -> form.findViewById(R.id.insert_ad_continue_button).isEnabled());
	}

	/** Clicks a button of the form and picks the rows named, one chooser after the other; the result goes back to the form. */
	static void choose(ACInsertAd form, int button, int request, String... names) throws Exception {
		form.findViewById(button).performClick();
		// Each new chooser is put at the front, so results go back innermost first. For Home,
		// Electronics, Phones the order is Phones to Electronics, Electronics to Home, then Home
		// to the form.
		ArrayList<Activity> chain = new ArrayList<Activity>();
		Activity from = form;
		for (String name : names) {
			// Each chooser's started intent is the next chooser; the first comes from the form's
			// click.
			Intent intent = shadowOf(from).getNextStartedActivity();
			assertNotNull("nothing started for " + name, intent);
			ListActivity chooser = (ListActivity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
			chain.add(0, chooser);
			AppDriver.await("the rows of " + chooser.getClass().getSimpleName(), () -> chooser.getListAdapter() != null);
			ListAdapter rows = chooser.getListAdapter();
			int at = -1;
			// texts ends every label with "|", and this is a substring match, so the first row
			// containing the name wins.
			for (int i = 0; i < rows.getCount() && at < 0; i++)
				if (texts(rows.getView(i, null, chooser.getListView())).contains(name))
					at = i;
			assertTrue(name + " is not listed", at >= 0);
			// ListView.performItemClick takes the view, position and id; the position doubles as
			// the id.
			chooser.getListView().performItemClick(null, at, at);
			from = chooser;
		}
		for (int i = 0; i < chain.size(); i++)
			returnTo(i + 1 < chain.size() ? chain.get(i + 1) : form, chain.get(i), request);
	}

	/** Clicks a button of the form and backs out of the chooser it opens. */
	static void cancel(ACInsertAd form, int button, int request) throws Exception {
		form.findViewById(button).performClick();
		Intent intent = shadowOf(form).getNextStartedActivity();
		Activity chooser = Robolectric.buildActivity(classOf(intent), intent).setup().get();
		// finish without setResult leaves the result code as RESULT_CANCELED, as the Back key
		// would.
		chooser.finish();
		returnTo(form, chooser, request);
	}

	static Class<? extends Activity> classOf(Intent intent) throws Exception {
		return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
	}

	/** Hands a finished activity's result to the one that started it, as the framework does. */
	static void returnTo(Activity parent, Activity child, int request) {
		// Waits for the child to finish, because its result is not final before that.
		AppDriver.await(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// A chooser parent has no continue button, so a missing button counts as ready.
		AppDriver.await("the form after " + child.getClass().getSimpleName(), () -> parent.findViewById(R.id.insert_ad_continue_button) == null
				|| parent.findViewById(R.id.insert_ad_continue_button).isEnabled());
	}

	static String texts(View v) {
		// A text view is a leaf; its text ends with "|" so that row texts stay separable.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** The rows the form shows, in order: a row's title, or a spinner's items (sorted), or the checkbox text; "-" a divider. */
	static String rows(ACInsertAd form) {
		LinearLayout middle = (LinearLayout) form.findViewById(R.id.insert_ad_parameter_middle_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < middle.getChildCount(); i++) {
			View row = middle.getChildAt(i);
			Spinner s = (Spinner) row.findViewById(R.id.insert_ad_parameters_spinner_one);
			TextView title = (TextView) row.findViewById(R.id.insert_ad_parameters_edit_text_title);
			// A visible spinner row is printed as its sorted items. A row with a hidden spinner is
			// skipped, and a row without a spinner prints its title or its texts.
			if (s != null && s.getVisibility() == View.VISIBLE) {
				TreeSet<String> offered = new TreeSet<String>();	// types and currencies come in hash order
				for (int j = 0; j < s.getCount(); j++)
					offered.add(s.getItemAtPosition(j).toString());
				sb.append(offered.toString().replace(", ", "/"));
			} else if (s == null) {
				// A row with no title and no text is printed as "-", which is how dividers appear.
				sb.append("[").append(title != null ? title.getText() : texts(row).isEmpty() ? "-" : texts(row).replace("|", "")).append("]");
			}
		}
		return sb.toString();
	}

	/** The form row whose texts start with the given title (null: the first row, the type spinner). */
	static View row(ACInsertAd form, String title) {
		LinearLayout middle = (LinearLayout) form.findViewById(R.id.insert_ad_parameter_middle_list);
		for (int i = 0; i < middle.getChildCount(); i++)
			if (title == null ? i == 0 : texts(middle.getChildAt(i)).startsWith(title))
				return middle.getChildAt(i);
		throw new AssertionError("no row " + title + " in " + rows(form));
	}

	static EditText field(ACInsertAd form, String title) {
		return (EditText) row(form, title).findViewById(R.id.insert_ad_parameters_edit_text);
	}

	/** Selects a value as a tap in the drop-down does: the listener gets the selected row after layout. */
	static void select(ACInsertAd form, String title, String value) {
		Spinner s = (Spinner) row(form, title).findViewById(R.id.insert_ad_parameters_spinner_one);
		for (int j = 0; j < s.getCount(); j++)
			if (s.getItemAtPosition(j).toString().equals(value)) {
				// setSelection only posts the listener call, so the main looper is run until idle
				// to deliver it, as a real tap would.
				s.setSelection(j, false);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError(value + " is not offered by " + title);
	}

	/** The error shown under the form row with the given title, or null. */
	static String error(ACInsertAd form, String title) {
		View r = row(form, title), e = r.findViewById(R.id.insert_ad_parameters_edit_error);
		// Text rows have an edit error view; spinner rows have a spinner error view instead.
		TextView error = (TextView) (e != null ? e : r.findViewById(R.id.insert_ad_parameters_spinner_error));
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
	}

	@SuppressWarnings("unchecked")
	static String images() {
		// Sorting the map by key fixes the order of the image ids in its string.
		return new TreeMap<String, Object>((Map<String, Object>) ACReferences.getHashMapValue("extra_image_hash", INSERT)).toString();
	}

	static void type(Activity a, int id, String text) {
		EditText f = (EditText) a.findViewById(id);
		// Focus is requested first, as a tap on the field would do.
		f.requestFocus();
		f.setText(text);
	}

	// ------------------------------------------------------------------ the device's part: camera, gallery, media store

	/** Adds or changes a picture through the chooser, the device answering with a JPEG it made; returns the image id. */
	static String picture(ACInsertAd form, View button, int request, boolean camera, int w, int h, int orientation) throws Exception {
		button.performClick();
		ACInsertAdPictureChooser chooser = AppDriver.next(form, ACInsertAdPictureChooser.class);
		// Registering again on each call is harmless, because the files map is static and keeps
		// earlier rows.
		MediaStoreStandIn.install();
		chooser.findViewById(camera ? R.id.insert_ad_picture_chooser_take_picture_button : R.id.insert_ad_picture_chooser_get_picture_button).performClick();
		Intent asked = shadowOf(chooser).getNextStartedActivity();
		Uri uri;
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			// The chooser must have made this URI through the provider's insert, since files is
			// looked up with it below.
			uri = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		} else {
			assertEquals(Intent.ACTION_PICK, asked.getAction());
			// For the gallery, the test creates the row itself, as a picked picture would already
			// exist.
			uri = chooser.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		}
		// The JPEG is written to the file behind the URI, where the chooser will read it by path.
		try (FileOutputStream out = new FileOutputStream(MediaStoreStandIn.files.get(uri))) {
			out.write(jpeg(w, h, orientation));
		}
		// A camera result carries no data intent; a gallery result carries the picked URI.
		shadowOf(chooser).receiveResult(asked, Activity.RESULT_OK, camera ? null : new Intent().setData(uri));
		// The chooser uploads the picture and finishes with the image id in its result.
		AppDriver.await("the upload", chooser::isFinishing);
		String id = shadowOf(chooser).getResultIntent().getStringExtra("image_id");
		returnTo(form, chooser, request);
		return id;
	}

	static byte[] jpeg(int w, int h, int orientation) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Filling the left half makes the halves differ, so a rotation changes what the pixels
		// show.
		img.getGraphics().fillRect(0, 0, w / 2, h);
		ByteArrayOutputStream plain = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", plain);
		// The orientation tag is added to the EXIF data without re-encoding, so the pixel data
		// stays as written.
		TiffOutputSet exif = new TiffOutputSet();
		exif.getOrCreateRootDirectory().add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION, exif.byteOrder, Integer.valueOf(orientation)));
		new ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, exif);
		return out.toByteArray();
	}

	/** Stands in for the device's media store: a row is a temp file, its DATA column the file's path. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Maps each row URI to its temp file; the map is static, so it survives reinstalls within
		 * a run.
		 */
		static final Map<Uri, File> files = new HashMap<Uri, File>();

		static void install() {
			// Registered under MediaStore.AUTHORITY, so the app's resolver calls for media URIs
			// reach this provider.
			Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			try {
				// The row id is the map size plus one, giving 1, 2, 3 in insert order; nothing is
				// ever removed, so ids are not reused.
				Uri row = ContentUris.withAppendedId(uri, files.size() + 1);
				files.put(row, File.createTempFile("IMG_", ".jpg"));
				files.get(row).deleteOnExit();
				return row;
			} catch (Exception e) {
				// createTempFile can throw IOException, which insert cannot declare, so it is
				// wrapped.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose only value is the file's path; the projection must have exactly one
			// column, or addRow throws.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {files.get(uri).getPath()});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Delete and update change nothing and report zero rows.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
