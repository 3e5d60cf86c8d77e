/*
 * Robolectric tests that open ads the way a user does, by tapping rows of the search tab's list.
 * They check what the ad view shows and what its buttons, menu and paging start. rowOf starts the
 * app on first use and waits for the search list, and openRow taps a row and builds the activity
 * it started. find and texts scroll the list row by row and idle the looper, because a ListView
 * has views only for the rows on screen.
 */
package se.bradavo.Selvevik.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.bradavo.Selvevik.AppDriver;
import se.bradavo.Selvevik.adapters.ACAdInfoParametersAdapter;
import se.bradavo.Selvevik.adapters.ACAdMenuButtonsAdapter;
import se.bradavo.Selvevik.dialogs.ACMailAdvertiserDialog;
import se.bradavo.Selvevik.dialogs.ACTipAFriendDialog;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SCMV.R;

/**
 * The view-an-ad job (J6, J7, J17): an ad opened from a row of the search list, against the backend replacement. The
 * search tab starts in region 1, whose list (newest first) is ads 111, 101, 108, 105 of the catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class ACAdViewTest {

	/**
	 * The search tab's activity. It is null until rowOf starts the app, and setting it back to
	 * null makes rowOf start a new app instance.
	 */
	private ACAdsList list;

	@Test
	public void anAdOpenedFromTheListShowsItsRowsPicturesAndContacts() {
		ACAdView view = openFromList(101);
		// texts brackets each visible TextView and puts one row per line, so a label and its value
		// in one row read as "[Price:][...]".
		String shown = texts(view.getListView());
		for (String expected : new String[] { "[Volvo V70 2.4 automatic -12]", "[Price:][89 000 before (95 000) kr ]",
				"[Seller:][Anna Berg]", "[Category:][Cars, For sale]", "[Location:][Stockholm, Stockholm]", "[Model year:][2012 ]",
				"[Well kept family car", "[Email Anna Berg][Call 070-1234567]", "[Edit or remove ad]" })
			assertTrue(expected + " in " + shown, shown.contains(expected));
		assertFalse("use_whatsapp is a flag, not a row: " + shown, shown.contains("use_whatsapp"));
		// find stops at the first row holding this id, which is the price row.
		Spanned price = (Spanned) ((TextView) find(view.getListView(), R.id.ad_view_info_value)).getText();
		// The red span covers only the first number of the price text: "89 000" out of "89 000
		// before (95 000) kr ".
		ForegroundColorSpan red = price.getSpans(0, price.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.RED, red.getForegroundColor());
		assertEquals("89 000", price.subSequence(price.getSpanStart(red), price.getSpanEnd(red)).toString());

		// A tap on the second picture opens the full-screen gallery there; moving on updates the counter.
		Gallery pictures = (Gallery) find(view.getListView(), R.id.gallery);
		assertEquals(2, pictures.getCount());
		// performItemClick with a null view still runs the gallery's item click listener for
		// position 1.
		pictures.performItemClick(null, 1, 1);
		// peek leaves the intent queued for AppDriver.next; this copy is handed back later
		// together with the result.
		Intent started = shadowOf(view).peekNextStartedActivity();
		ACImageGallery gallery = AppDriver.next(view, ACImageGallery.class);
		TextView counter = (TextView) gallery.findViewById(R.id.gallery_title);
		// The counter reads position + 1 over the total, so the tapped second of two pictures
		// shows 2/2.
		AppDriver.await("the counter at the tapped picture", () -> "2/2".contentEquals(counter.getText()));
		gallery.gallery.setSelection(0);
		AppDriver.await("the counter to follow", () -> "1/2".contentEquals(counter.getText()));
		gallery.gallery.setSelection(1);
		AppDriver.await("the counter to follow", () -> "2/2".contentEquals(counter.getText()));
		// The result is already set before finish; handing it back below makes the ad's own
		// gallery select the picture shown last.
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		gallery.finish();
		// Activities that Robolectric builds separately do not pass results to each other on their
		// own, so the result is handed over here.
		shadowOf(view).receiveResult(started, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		AppDriver.await("the ad's gallery on the picture shown last", () -> ((Gallery) find(view.getListView(), R.id.gallery)).getSelectedItemPosition() == 1);

		find(view.getListView(), R.id.ad_view_menu_list_call_button).performClick();
		Intent call = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:070-1234567", call.getDataString());

		// Next re-clicks the following row of the list, which opens that ad, and this view closes.
		find(view.getListView(), R.id.ad_view_next_ad_button).performClick();
		// The list, not the closing view, starts the next ad, so the intent is read from the
		// list's shadow.
		assertTrue(view.isFinishing());
		Intent next = shadowOf(list).getNextStartedActivity();
		// The row right after ad 101. The intent carries both its list id and its position, which
		// further paging needs.
		int row = rowOf(101) + 1;
		assertEquals(listIdAt(row), next.getIntExtra("ad_id", 0));
		assertEquals(row, next.getIntExtra("list_item_position", -1));
	}

	@Test
	public void previousAndNextStopAtTheEndsOfTheList() {
		rowOf(101);
		// After rowOf the list holds the page with ad 101; with rows 111, 101, 108 and 105, last
		// is 3.
		int last = ACAdsList.ads_adapter.getCount() - 1;
		ACAdView first = openRow(0);
		assertFalse(((ImageButton) find(first.getListView(), R.id.ad_view_previous_ad_button)).isEnabled());
		assertTrue(((ImageButton) find(first.getListView(), R.id.ad_view_next_ad_button)).isEnabled());
		first.finish();

		ACAdView end = openRow(last);
		ImageButton previous = (ImageButton) find(end.getListView(), R.id.ad_view_previous_ad_button);
		assertFalse(((ImageButton) find(end.getListView(), R.id.ad_view_next_ad_button)).isEnabled());
		assertTrue(previous.isEnabled());
		previous.performClick();
		assertEquals(listIdAt(last - 1), shadowOf(list).getNextStartedActivity().getIntExtra("ad_id", 0));
		assertTrue(end.isFinishing());
	}

	@Test
	public void nextOnTheLastLoadedRowLoadsTheNextPageAndOpensItsFirstAd() throws Exception {
		rowOf(101);
		// 21 ads is one more than a page of 20. Newest first, the last 20 placed fill page one,
		// and the first placed opens page two.
		List<Integer> ids = AppDriver.placeAds(21);
		// The finally removes the ads even when an assertion fails, so later tests see the usual
		// catalogue.
		try {
			// A new search tab shows the first page of region 1: the 20 newest ads, all of them ours.
			list = null;
			// Waits for the last placed ad, the newest, which shows that the new tab's list has
			// loaded.
			rowOf(ids.get(20));
			assertEquals(20, ACAdsList.ads_adapter.getCount());
			// Row 19 is the last loaded row, so next has no following row yet.
			ACAdView last = openRow(19);
			find(last.getListView(), R.id.ad_view_next_ad_button).performClick();
			assertTrue(last.isFinishing());
			// Waits both for more rows and for the loader thread to end, so the list is complete
			// before it is read.
			AppDriver.await("the next page of the list", () -> ACAdsList.ads_adapter.getCount() > 20 && !ACAdsList.background.isAlive());
			// Checking membership, not an exact id, shows that page two starts with one of the ads
			// placed above.
			assertTrue(ids.contains(listIdAt(20)));
			Intent next = shadowOf(list).getNextStartedActivity();
			assertEquals(listIdAt(20), next.getIntExtra("ad_id", 0));
			assertEquals(20, next.getIntExtra("list_item_position", -1));
			// Built by hand because the intent came from the list, not from openRow.
			ACAdView opened = org.robolectric.Robolectric.buildActivity(ACAdView.class, next).setup().get();
			// The view sets its adapter only once the ad has loaded, so a non-null adapter marks
			// the end of loading.
			AppDriver.await("the 21st ad", () -> opened.getListAdapter() != null);
			assertTrue(texts(opened.getListView()).contains("[Pagetest skis "));
		} finally {
			AppDriver.removeAds(ids);
		}
	}

	@Test
	public void menuAndButtonsStartWhatTheyName() {
		ACAdView view = openFromList(101);
		// For this ad, the first five items of the options menu are all visible.
		Menu menu = optionsMenu(view);
		for (int i = 0; i < 5; i++)
			assertTrue(menu.getItem(i).getTitle().toString(), menu.getItem(i).isVisible());
		assertEquals("Email Anna Berg", menu.getItem(0).getTitle().toString());

		view.onOptionsItemSelected(menu.findItem(R.id.ad_view_menu_call_contact));
		Intent call = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:070-1234567", call.getDataString());
		view.onOptionsItemSelected(menu.findItem(R.id.ad_view_menu_mail_advertiser));
		Intent mail = shadowOf(view).getNextStartedActivity();
		assertEquals(ACMailAdvertiserDialog.class.getName(), mail.getComponent().getClassName());
		// The mail dialog gets the id twice: as the string ad_id and as the int list_id.
		assertEquals("101", mail.getStringExtra("ad_id"));
		assertEquals(101, mail.getIntExtra("list_id", 0));
		view.onOptionsItemSelected(menu.findItem(R.id.ad_view_menu_tip_a_friend));
		assertEquals(ACTipAFriendDialog.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
		view.onOptionsItemSelected(menu.findItem(R.id.ad_view_menu_edit_ad));
		assertEquals(101, shadowOf(view).getNextStartedActivity().getIntExtra("listId", 0));
		find(view.getListView(), R.id.ad_view_menu_list_edit_ad_button).performClick();
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(ACEditAdView.class.getName(), edit.getComponent().getClassName());
		assertEquals(101, edit.getIntExtra("listId", 0));

		find(view.getListView(), R.id.ad_view_menu_list_edit_ad_tip).performClick();
		assertEquals(view.getString(R.string.edit_ad_tip_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// WhatsApp only when the ad allows it and the app is installed.
		View whatsApp = find(view.getListView(), R.id.ad_view_menu_list_whatsapp_button);
		// Hidden at first because no package of that name is installed yet.
		assertEquals(View.GONE, whatsApp.getVisibility());
		installWhatsApp(view);
		// invalidateViews rebinds the rows, so the button's visibility is worked out again after
		// the install.
		view.getListView().invalidateViews();
		whatsApp = find(view.getListView(), R.id.ad_view_menu_list_whatsapp_button);
		assertEquals(View.VISIBLE, whatsApp.getVisibility());
		whatsApp.performClick();
		Intent send = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.whatsapp", send.getPackage());
	}

	@Test
	public void companyAdsAndAdsWithoutPhoneOrPicturesLeaveThoseParts() throws Exception {
		// Starts the app so that list exists before the package is installed through it.
		rowOf(108);
		// Installed before the ad opens, so a hidden button must come from the ad's own setting.
		installWhatsApp(list);
		ACAdView company = openFromList(108);
		assertEquals("the ad doesn't allow WhatsApp", View.GONE, find(company.getListView(), R.id.ad_view_menu_list_whatsapp_button).getVisibility());
		String shown = texts(company.getListView());
		// A company ad leaves out the edit row, the picture gallery and the fifth menu item.
		assertFalse(shown, shown.contains("Edit or remove ad"));
		assertNull(find(company.getListView(), R.id.gallery));
		assertFalse(optionsMenu(company).getItem(4).isVisible());
		company.finish();

		// An ad view left open under another keeps its own pictures.
		ACAdView pictures = openFromList(101);
		// Opening ad 105 over ad 101 must not replace the pictures that 101's view shows; this is
		// checked after rebinding its rows.
		ACAdView hiddenPhone = openFromList(105);
		pictures.getListView().invalidateViews();
		assertEquals(2, ((Gallery) find(pictures.getListView(), R.id.gallery)).getCount());
		assertEquals(View.GONE, find(hiddenPhone.getListView(), R.id.ad_view_menu_list_call_button).getVisibility());
		assertFalse(optionsMenu(hiddenPhone).getItem(1).isVisible());

		// Two numbers give two call buttons, each calling its own; an empty first number hides the first button.
		ListView parent = hiddenPhone.getListView();
		// The phone text is split at the comma and each part trimmed, so "0701 11, 0702 22" gives
		// two numbers.
		View row = new ACAdMenuButtonsAdapter(hiddenPhone, new ACAd(new JSONObject("{\"name\":\"A\",\"phone\":\"0701 11, 0702 22\"}"))).getView(0, null, parent);
		assertEquals("Call 0701 11", ((TextView) row.findViewById(R.id.ad_view_menu_list_call_button)).getText().toString());
		row.findViewById(R.id.ad_view_menu_list_call_2_button).performClick();
		assertEquals("tel:0702 22", shadowOf(hiddenPhone).getNextStartedActivity().getDataString());
		// The first part is a single space, so a blank part counts as empty.
		row = new ACAdMenuButtonsAdapter(hiddenPhone, new ACAd(new JSONObject("{\"name\":\"A\",\"phone\":\" , 0702\"}"))).getView(0, null, parent);
		assertEquals(View.GONE, row.findViewById(R.id.ad_view_menu_list_call_button).getVisibility());
		assertEquals("Call 0702", ((TextView) row.findViewById(R.id.ad_view_menu_list_call_2_button)).getText().toString());

		// A row the list recycles keeps nothing of its last row: not the company icon, not a value.
		ACAdInfoParametersAdapter info = new ACAdInfoParametersAdapter(hiddenPhone, R.layout.ad_view_info,
				new ArrayList<>(List.of(new BasicNameValuePair("Seller", "Bo"), new BasicNameValuePair("Price", null))), "1");
		row = info.getView(0, null, parent);
		ImageView icon = (ImageView) row.findViewById(R.id.ad_view_info_type_image);
		assertNotNull(icon.getDrawable());
		// Passing row back as convertView makes the adapter reuse it for the Price row, whose null
		// value must clear both the text and the icon.
		info.getView(1, row, parent);
		assertNull(icon.getDrawable());
		assertEquals("Price:", ((TextView) row.findViewById(R.id.ad_view_info_label)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.ad_view_info_value)).getText().toString());
	}

	@Test
	public void anAdTheBackendCannotFindClosesTheView() {
		// The app is started only for the backend; the ad view is built straight from an intent,
		// not from the list.
		AppDriver.start();
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ACAdView.class).putExtra("ad_id", 99999)
				.putExtra("list_item_position", 0).putExtra("total_ads", 1);
		ACAdView view = org.robolectric.Robolectric.buildActivity(ACAdView.class, intent).setup().get();
		AppDriver.await("the view to close", view::isFinishing);
		// No adapter was ever set, so nothing of the missing ad is shown.
		assertNull(view.getListAdapter());
	}

	/** Starts the app once per test and waits for the search tab's first page; returns the row of the ad. */
	private int rowOf(int listId) {
		if (list == null)
			list = (ACAdsList) AppDriver.start().getLocalActivityManager().getActivity("search");
		int[] row = { -1 };
		AppDriver.await("ad " + listId + " in the list", () -> {
			// The loop matches only while the static listView is this activity's list, so rows
			// left by an earlier app instance are not matched.
			for (int i = 0; ACAdsList.listView == list.getListView() && i < ACAdsList.ads_adapter.getAds().size(); i++)
				if (((ACListAd) ACAdsList.ads_adapter.getAds().get(i)).getListId() == listId)
					row[0] = i;
			return row[0] >= 0;
		});
		return row[0];
	}

	private int listIdAt(int row) {
		return ((ACListAd) ACAdsList.ads_adapter.getAds().get(row)).getListId();
	}

	private ACAdView openFromList(int listId) {
		return openRow(rowOf(listId));
	}

	/** Taps the row of the search list and waits for the ad view it opens to show the ad. */
	private ACAdView openRow(int row) {
		// The tap makes the list start the ad view, and AppDriver.next then builds the view from
		// that intent.
		list.getListView().performItemClick(null, row, row);
		ACAdView view = AppDriver.next(list, ACAdView.class);
		AppDriver.await("the ad of row " + row, () -> view.getListAdapter() != null);
		return view;
	}

	private static void installWhatsApp(Activity activity) {
		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		whatsApp.applicationInfo = new ApplicationInfo();
		whatsApp.applicationInfo.packageName = "com.whatsapp";
		shadowOf(activity.getPackageManager()).installPackage(whatsApp);
	}

	private static Menu optionsMenu(ACAdView view) {
		Menu menu = new PopupMenu(view, view.getListView()).getMenu();
		view.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Scrolls the list until a row holding the view is on screen; null if no row has it. */
	static View find(ListView list, int id) {
		for (int position = 0; position < list.getCount(); position++) {
			// setSelection scrolls the row into view, and idling then lays it out so getChildAt
			// can reach it.
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			// Children are counted from the first visible row. Row 7 with row 5 at the top is
			// child 2.
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			View found = row == null ? null : row.findViewById(id);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of every row as the user scrolls through them: "[text]" each, hidden views left out. */
	static String texts(ListView list) {
		StringBuilder shown = new StringBuilder();
		for (int position = 0; position < list.getCount(); position++) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			shown.append(texts(list.getChildAt(position - list.getFirstVisiblePosition()))).append('\n');
		}
		return shown.toString();
	}

	private static String texts(View v) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return "";
		// A Button is a TextView too, so button labels appear among the texts.
		if (v instanceof TextView)
			return "[" + ((TextView) v).getText() + "]";
		StringBuilder shown = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				shown.append(texts(((ViewGroup) v).getChildAt(i)));
		return shown.toString();
	}
}
