/*
 * Exercises the search tab through its views: the region and category buttons that lead to chooser
 * lists, the free-text field and search button, the drawer of search parameters, and paging. Setup
 * clears the app's static search state and opens the main screen, and every action is followed by
 * idle(), which waits for the tab's static download and parameter threads. choose() plays the
 * chooser activities in turn and hands the first one's result back to the tab; select() and tick()
 * find drawer controls by their shown text. Titles are read by building rows from the static
 * adapter, so rows off the screen count too.
 */
package se.bradavo.Selvevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import se.bradavo.Selvevik.AppDriver;
import se.bradavo.Selvevik.adapters.ACSearchParametersAdapter;
import se.bradavo.SelvevikCore.parameters.ACParameter;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SCMV.R;

/** The search tab (ACAdsList) and its region and category lists, against the catalogue of the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ACAdsListTest {

	/**
	 * Row titles the assertions look up; each ad's region, category, type and date are what the
	 * tests below depend on.
	 */
	private static final String VOLVO = "Volvo V70 2.4 automatic -12", SAAB = "Saab 9-3 Sport Sedan -08", SOFA = "Grey three-seat sofa",
			BARISTA = "Barista wanted, part-time", BIKE = "Carbon racing bike, 56 cm frame", TIERP = "Three-room flat in Tierp",
			LAPTOP = "Laptop 14 inch, 16 GB RAM", PHONE = "Smartphone 128 GB, like new";

	/**
	 * The search tab, taken from the main screen's local activity manager.
	 */
	private ACAdsList list;

	@Before
	public void openTheSearchTab() {
		// The app keeps its search in static fields, which Robolectric carries from test to test; a new process starts empty.
		ACReferences.getACReferences();
		ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES).clear();
		ACReferences.clearACReferences();
		// ad_view_more_check is static too and goes back to 0.
		ACAdsList.ad_view_more_check = 0;
		// Spinners report their selected row view to the listener, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Starting the app runs the first search, which idle waits for.
		list = (ACAdsList) AppDriver.start().getLocalActivityManager().getActivity("search");
		idle();
	}

	@After
	public void restoreSpinners() {
		// Cleared so the property does not carry into other tests in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void searchTabListsAdsSearchesAndOpensAnAd() {
		// The default region (Stockholm), the default type "for sale", newest first.
		assertEquals("Stockholm", text(R.id.btnChooseRegion));
		assertEquals("All categories", text(R.id.btnChooseCategory));
		List<String> titles = titles();
		// Checks newest first: VOLVO must be found, BARISTA after it and SOFA after BARISTA.
		assertTrue(titles.toString(), titles.indexOf(VOLVO) >= 0 && titles.indexOf(VOLVO) < titles.indexOf(BARISTA) && titles.indexOf(BARISTA) < titles.indexOf(SOFA));
		assertFalse(titles.contains("Student looking for a room"));	// type h
		View volvo = row(VOLVO), barista = row(BARISTA);
		// trim drops the space around the price text.
		assertEquals("89 000 kr", ((TextView) volvo.findViewById(R.id.row_ad_price)).getText().toString().trim());
		assertFalse(((TextView) volvo.findViewById(R.id.row_ad_date)).getText().toString().isEmpty());
		assertTrue(shows(volvo, R.id.row_ad_price_red_arrow));	// lowered from 95 000
		assertFalse(shows(barista, R.id.row_ad_price_red_arrow));
		assertTrue(shows(barista, R.id.row_ad_type_icon));	// a company's ad
		assertFalse(shows(volvo, R.id.row_ad_type_icon));
		assertTrue(shows(barista, R.id.row_ad_icon));	// the placeholder: no pictures
		ImageView thumb = (ImageView) volvo.findViewById(R.id.row_ad_icon);
		// The thumbnail arrives after the row is built, so the test waits for a bitmap.
		AppDriver.await("the thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable image && image.getBitmap() != null);

		// Free text from the keyboard's search action, a search without hits, then an empty search again.
		EditText field = (EditText) list.findViewById(R.id.search_field);
		field.setText("sofa");
		// IME_ACTION_SEARCH reaches the field's editor listener, as the keyboard's search key
		// does.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertTrue(titles().contains(SOFA));
		assertFalse(titles().contains(VOLVO));
		search("zyxxyq");
		// With no hits the overlay shows and the adapter is empty.
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_ads_overlay).getVisibility());
		assertTrue(titles().isEmpty());
		search("");
		assertEquals(View.GONE, list.findViewById(R.id.no_ads_overlay).getVisibility());

		// A tap on a row opens that ad.
		int position = titles().indexOf(SOFA);
		// The row view, position and id are given as the list would give them.
		list.getListView().performItemClick(row(SOFA), position, position);
		ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ACAdView.class.getName(), opened.intent.getComponent().getClassName());
		// The ad view starts for a result with request code 10, the ad's id, the row's position
		// and the number of ads.
		assertEquals(10, opened.requestCode);
		assertEquals(105, opened.intent.getIntExtra("ad_id", -1));
		assertEquals(position, opened.intent.getIntExtra("list_item_position", -1));
		assertEquals(titles().size(), opened.intent.getIntExtra("total_ads", -1));
	}

	@Test
	public void regionListNarrowsToACityAMunicipalityOrTheNeighbours() throws Exception {
		// Two rows mean two lists: the region list, then its municipalities.
		choose(R.id.btnChooseRegion, "Stockholm", "Solna");
		// The button shows the municipality, then the region after a comma.
		assertEquals("Solna,Stockholm", text(R.id.btnChooseRegion));
		assertTrue(titles().contains(SOFA));
		assertFalse(titles().contains(VOLVO));	// Stockholm city
		choose(R.id.btnChooseRegion, "Stockholm", "All of Stockholm");
		assertEquals("Stockholm", text(R.id.btnChooseRegion));
		assertTrue(titles().containsAll(List.of(SOFA, VOLVO)));

		// The drawer's extent: the region and its neighbours (Uppsala), not the whole country.
		openDrawer();
		// The drawer choice takes effect only with the search that follows.
		select("Neighbouring regions");
		search("");
		assertEquals("Near Stockholm", text(R.id.btnChooseRegion));
		assertTrue(titles().containsAll(List.of(VOLVO, LAPTOP)));
		assertFalse(titles().contains(PHONE));	// Skåne

		// Municipalities are offered only for the categories municipality.allow names (apartments).
		choose(R.id.btnChooseRegion, "Uppsala");
		assertEquals("Uppsala", text(R.id.btnChooseRegion));
		assertTrue(titles().containsAll(List.of(LAPTOP, TIERP)));
		choose(R.id.btnChooseCategory, "Real estate", "Apartments");
		choose(R.id.btnChooseRegion, "Uppsala", "Uppsala");
		assertEquals("Uppsala, Uppsala", text(R.id.btnChooseRegion));
		assertFalse(titles().contains(TIERP));
		search("");	// a new search keeps the municipality
		assertEquals("Uppsala, Uppsala", text(R.id.btnChooseRegion));
		assertFalse(titles().contains(TIERP));
		// All at the municipality level returns to the whole region, so TIERP is back.
		choose(R.id.btnChooseRegion, "Uppsala", "All");
		assertTrue(titles().contains(TIERP));

		choose(R.id.btnChooseRegion, "Entire country");
		assertEquals("Entire country", text(R.id.btnChooseRegion));
		// Back to all categories, so the whole country's ads of every category show.
		choose(R.id.btnChooseCategory, "All categories");
		assertTrue(titles().containsAll(List.of(VOLVO, PHONE, LAPTOP)));
	}

	@Test
	public void categoryListsNarrowToTheChosenLevel() throws Exception {
		choose(R.id.btnChooseRegion, "Entire country");
		// Each row is one more chooser level; All at a level keeps the level above.
		choose(R.id.btnChooseCategory, "Vehicles", "All");
		assertEquals("Vehicles", text(R.id.btnChooseCategory));
		assertTrue(titles().containsAll(List.of(VOLVO, SAAB, BIKE)));
		assertFalse(titles().contains(SOFA));
		choose(R.id.btnChooseCategory, "Vehicles", "Bicycles", "Racing bikes");
		assertEquals("Racing bikes", text(R.id.btnChooseCategory));
		// The field's hint names the chosen category.
		assertEquals("Search in Racing bikes...", ((EditText) list.findViewById(R.id.search_field)).getHint().toString());
		assertTrue(titles().contains(BIKE));
		assertFalse(titles().contains(VOLVO));
		choose(R.id.btnChooseCategory, "Vehicles", "Bicycles", "All");
		assertEquals("Bicycles", text(R.id.btnChooseCategory));
		choose(R.id.btnChooseCategory, "Vehicles", "Cars");
		assertEquals("Cars", text(R.id.btnChooseCategory));
		assertTrue(titles().containsAll(List.of(VOLVO, SAAB)));
		assertFalse(titles().contains(BIKE));
		choose(R.id.btnChooseCategory, "All categories");
		assertEquals("All categories", text(R.id.btnChooseCategory));
		assertTrue(titles().containsAll(List.of(VOLVO, BIKE, SOFA)));
	}

	@Test
	public void regionsFetchedByTheListStillOfferTheWholeCountry() throws Exception {
		// As when the launcher's fetch of the regions has not come back: the region list fetches them itself.
		ACReferences.regionsFetched = false;
		choose(R.id.btnChooseRegion, "Entire country");
		assertEquals("Entire country", text(R.id.btnChooseRegion));
		assertTrue(titles().containsAll(List.of(VOLVO, PHONE)));
	}

	@Test
	public void categoryListsShownAgainKeepEachRowOnce() throws Exception {
		// A list stopped and started again (the screen turned off and on) shows the same rows.
		list.findViewById(R.id.btnChooseCategory).performClick();
		// Built straight from the started intent, not through choose(), so the controller can stop
		// and restart the lists.
		ListActivity groups = Robolectric.buildActivity(ACCategoryGroupsList.class, shadowOf(list).getNextStartedActivity()).setup().get();
		tap(groups, "Vehicles");
		ActivityController<ACCategoriesList> categories = Robolectric.buildActivity(ACCategoriesList.class, shadowOf(groups).getNextStartedActivity()).setup();
		List<String> shown = rows(categories.get());
		// Rows are compared in order, so rows added again on restart would make the lists differ.
		assertEquals(shown, rows(categories.stop().restart().get()));
		tap(categories.get(), "Bicycles");
		ActivityController<ACSubcategoriesList> subcategories = Robolectric.buildActivity(ACSubcategoriesList.class, shadowOf(categories.get()).getNextStartedActivity()).setup();
		shown = rows(subcategories.get());
		assertEquals(shown, rows(subcategories.stop().restart().get()));
	}

	@Test
	public void drawerParametersApplyToTheNextSearch() throws Exception {
		choose(R.id.btnChooseRegion, "Entire country");
		choose(R.id.btnChooseCategory, "Vehicles", "Cars");
		// No drawer parameter yet: newest first.
		assertTrue(titles().indexOf(VOLVO) < titles().indexOf(SAAB));	// newest first
		openDrawer();
		tick("Show cheapest first");
		assertTrue(titles().indexOf(VOLVO) < titles().indexOf(SAAB));	// nothing reloads before a search
		search("");
		// After the search, cheapest first puts SAAB ahead of VOLVO.
		assertTrue(titles().indexOf(SAAB) >= 0 && titles().indexOf(SAAB) < titles().indexOf(VOLVO));
		tick("Include company ads");
		search("");
		// The second tick below undoes this one.
		assertFalse(titles().contains(SAAB));
		tick("Include company ads");
		select("Diesel");
		select("Fuel");	// the title row again, before searching: any fuel
		select("2010");	// year from
		search("");
		assertTrue(titles().contains(VOLVO));	// 2012, petrol
		assertFalse(titles().contains(SAAB));	// 2008
		// The title row clears the year again.
		select("Year from");
		select("Diesel");
		search("");
		assertTrue(titles().contains(SAAB));
		assertFalse(titles().contains(VOLVO));
		select("Fuel");
		select("Volvo");	// a make brings its model row
		select("V70");
		search("");
		assertTrue(titles().contains(VOLVO));
		assertFalse(titles().contains(SAAB));
		select("Saab");	// the Volvo model goes with Volvo
		search("");
		assertTrue(titles().contains(SAAB));
		// Wanted changes the ad type, and SAAB no longer matches.
		select("Wanted");
		search("");
		assertFalse(titles().contains(SAAB));

		// A pair of spinners whose second parameter has no list of values: the second offers its title alone.
		ACParameter years = new ACParameter();
		years.setType(2);
		years.setKey("regdate_min");
		years.setTitle("Year from");
		years.setValues(new ArrayList<>());
		years.setSecondKey("regdate_max");
		years.setSecondTitle("Year to");
		ACSearchParametersAdapter pair = new ACSearchParametersAdapter(list);
		pair.addParameters(new ArrayList<>(List.of(years)));
		// A null convertView makes getView inflate a new row.
		Spinner to = (Spinner) pair.getView(0, null, list.getListView()).findViewById(R.id.search_parameters_middle_double_spinner_two);
		assertEquals("Year to", to.getAdapter().getItem(0));
		assertEquals(1, to.getAdapter().getCount());
	}

	@Test
	public void aSearchPagesTwentyAdsAtATimeUntilAShortPage() throws Exception {
		// The placed ads are removed in finally so other tests see the catalogue unchanged.
		List<Integer> ids = AppDriver.placeAds(21);
		try {
			search("pagetest");
			// pagetest matches the 21 placed ads; a full page is 20, so the footer shows.
			assertEquals(20, titles().size());
			assertTrue(ACAdsList.footer.isShown());
			// Scrolling to the bottom loads the next page; a page shorter than numperpage is the last.
			ListView lv = list.getListView();
			// The list is scrolled to its last row and the wait lets layout catch up;
			// onScrollStateChanged is then called directly, as the end of a scroll would.
			lv.setSelection(lv.getCount() - 1);
			AppDriver.await("the list to scroll", () -> lv.getLastVisiblePosition() == lv.getCount() - 1);
			list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			idle();
			// The set's size proves all 21 titles differ, and the list's size that none repeats.
			assertEquals(21, new HashSet<>(titles()).size());
			assertEquals(21, titles().size());
			assertFalse(ACAdsList.footer.isShown());
		} finally {
			AppDriver.removeAds(ids);
		}
	}

	// ------------------------------------------------------------------ as the user does it

	/** Waits for the ads download and the drawer's parameters the last action started. */
	private void idle() {
		// Both static threads must have ended before the views are read.
		AppDriver.await("the search to load", () -> !ACAdsList.background.isAlive() && !ACAdsList.fetchSearchParamThread.isAlive());
		AppDriver.await("the main thread", () -> true);
	}

	private String text(int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		// Every row is built with getView, so ads off the screen count too.
		for (int i = 0; i < ACAdsList.ads_adapter.getCount(); i++)
			titles.add(((TextView) ACAdsList.ads_adapter.getView(i, null, list.getListView()).findViewById(R.id.row_ad_title)).getText().toString());
		return titles;
	}

	/** Whether an image of the row shows anything (setImageBitmap(null) leaves an empty bitmap drawable). */
	private static boolean shows(View row, int view) {
		Drawable shown = ((ImageView) row.findViewById(view)).getDrawable();
		// A bitmap drawable with no bitmap counts as showing nothing.
		return shown != null && !(shown instanceof BitmapDrawable image && image.getBitmap() == null);
	}

	private View row(String title) {
		return ACAdsList.ads_adapter.getView(titles().indexOf(title), null, list.getListView());
	}

	private void search(String text) {
		((EditText) list.findViewById(R.id.search_field)).setText(text);
		// The button runs the search with whatever the field holds, even an empty string.
		list.findViewById(R.id.search_button).performClick();
		idle();
	}

	/** Taps the button, then the row of each list it leads to; the first list's result reaches the search tab as it shows again. */
	private void choose(int button, String... rows) throws Exception {
		list.findViewById(button).performClick();
		// peek leaves the request in the queue, so the loop's first getNextStartedActivity still
		// gets it; the intent is kept to answer it later.
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		Activity from = list, first = null;
		for (String row : rows) {
			Intent next = shadowOf(from).getNextStartedActivity();
			assertNotNull("no list for " + row, next);
			// The chooser's class comes from the intent, so one loop covers every kind of list.
			ListActivity chooser = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(ListActivity.class), next).setup().get();
			tap(chooser, row);
			assertTrue(chooser.isFinishing());
			// The first chooser is the one the tab started for a result.
			first = first == null ? chooser : first;
			from = chooser;
		}
		// After the last row no further list may start.
		assertNull(shadowOf(from).getNextStartedActivity());
		// The first chooser's result code and data reach the tab as if that chooser had returned.
		shadowOf(list).receiveResult(request, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());
		idle();
	}

	private static List<String> rows(ListActivity chooser) {
		ListView lv = chooser.getListView();
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < chooser.getListAdapter().getCount(); i++)
			shown.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
		return shown;
	}

	private static void tap(ListActivity chooser, String row) {
		// Lists may fill after setup, so the row is waited for before its position is taken.
		AppDriver.await(row + " in " + chooser.getClass().getSimpleName(), () -> chooser.getListAdapter() != null && rows(chooser).contains(row));
		int position = rows(chooser).indexOf(row);
		ListView lv = chooser.getListView();
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	private void openDrawer() {
		list.findViewById(R.id.ads_list_title_search_button).performClick();
		// Two seconds of main-looper time let the drawer finish opening.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Picks the item shown with this text in the first spinner of the drawer that has it. */
	private void select(String item) {
		for (View v : drawerViews()) {
			if (v instanceof Spinner spinner) {
				for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
					// Spinner items are compared to the text directly.
					if (item.equals(spinner.getAdapter().getItem(i))) {
						// With real spinner selection on, this reaches the drawer's listener, as a
						// user's pick would.
						spinner.setSelection(i);
						idle();
						return;
					}
				}
			}
		}
		throw new AssertionError("no spinner in the drawer offers " + item);
	}

	private void tick(String label) {
		for (View v : drawerViews()) {
			// Only a CheckedTextView whose text equals the label is clicked.
			if (v instanceof CheckedTextView box && label.equals(box.getText().toString())) {
				box.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no check box " + label);
	}

	private List<View> drawerViews() {
		List<View> views = new ArrayList<>();
		// parametersListView is static on ACAdsList.
		collect(ACAdsList.parametersListView, views);
		return views;
	}

	private static void collect(View v, List<View> into) {
		into.add(v);
		// A Spinner's children are its own rows, so they are not collected.
		if (v instanceof ViewGroup group && !(v instanceof Spinner))
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), into);
	}
}
