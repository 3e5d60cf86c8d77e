/*
 * Drives the app's real activities under Robolectric to check saved ads and saved searches: saving
 * them, listing them in the favourites tab, opening and deleting them, the service's limits, and
 * what happens when the service gives no reply. Each test first calls start(), which opens the
 * main screen and waits for the search tab's first page. The helpers then act as a user would,
 * through menus, buttons, row clicks and long-press dialogs. Loads run on threads the activities
 * expose (background, savedAdsThread), so settle() waits for a thread to end and idles the main
 * looper before any assertion reads the screen. BLEnvironment URLs are static, so tests that
 * change one restore it in finally.
 */
package se.bradavo.Selvevik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.bradavo.SCMV.R;
import se.bradavo.Selvevik.AppDriver;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SelvevikCore.refs.ACReferences;

/**
 * Saving ads and searches and the favourites tab (J10, J11, J14) against the backend replacement's adwatch service.
 * Each test starts with no stored watch_unique_id, so the backend issues it a watcher of its own. The search tab starts
 * in region 1 (Stockholm), where ads 101, 108 and 105 are for sale.
 */
@RunWith(RobolectricTestRunner.class)
public class ACAdWatchTest {

	/**
	 * The main screen from start(); favourites() switches its tab host and takes the tab's
	 * activity from its local activity manager.
	 */
	private ACMain main;
	/**
	 * The search tab's activity, on which saveSearch() builds its menu.
	 */
	private ACAdsList search;

	/**
	 * One watcher goes through saving an ad and a search, browsing both in the favourites tab and
	 * removing both, and the stored id must stay the same throughout.
	 */
	@Test
	public void savedAdsAndSearchesAreListedOpenedAndRemovedInTheFavouritesTab() {
		start();
		// Save ad 101 from the ad view's menu; the first save gets the device its id, which later saves send.
		search.getListView().performItemClick(null, positionOf(101), positionOf(101));
		ACAdView ad = AppDriver.next(search, ACAdView.class);
		// The ad view fills its adapter from a load, so the menu is built only once the adapter
		// exists.
		AppDriver.await("ad 101", () -> ad.getListAdapter() != null);
		// A PopupMenu supplies an empty Menu that onCreateOptionsMenu can fill; the menu callbacks
		// are then called directly.
		Menu menu = new PopupMenu(ad, ad.getListView()).getMenu();
		ad.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.ad_view_menu_save_ad).isVisible());
		ad.onOptionsItemSelected(menu.findItem(R.id.ad_view_menu_save_ad));
		assertEquals("Ad saved", ShadowToast.getTextOfLatestToast());
		// Read right after the first save, when the id has just been stored; an empty string would
		// mean none was issued.
		String id = watchId();
		assertFalse(id.isEmpty());
		// The ad view's in-list save button reaches the same duplicate check as the menu item, and
		// the id does not change.
		ACAdViewTest.find(ad.getListView(), R.id.ad_view_menu_list_save_ad_button).performClick();
		assertEquals("This ad is already saved", ShadowToast.getTextOfLatestToast());
		assertEquals(id, watchId());
		ad.finish();

		// Save the search the tab shows.
		saveSearch();
		assertEquals("Search saved", ShadowToast.getTextOfLatestToast());
		assertEquals(id, watchId());

		// The favourites tab lists it; a tap opens its ads, a row opens that ad.
		ACAdWatch favourites = favourites();
		// The tab loads its watches on background; settle waits for it to end and idles the main
		// looper so the adapter update is applied.
		settle(favourites.background);
		// Footer rows count in getCount, so they are subtracted to leave the number of saved
		// searches.
		assertEquals(1, favourites.list_view_watches.getCount() - favourites.list_view_watches.getFooterViewsCount());
		View watchRow = favourites.list_view_watches.getChildAt(0);
		assertEquals("All categories, Stockholm", ((TextView) watchRow.findViewById(R.id.ad_watch_list_row_title)).getText().toString());
		// getCreatedFromResId is known for drawables loaded from a resource id, which lets the
		// placeholder image be checked.
		assertEquals(R.drawable.trans_bg2, shadowOf(((ImageView) watchRow.findViewById(R.id.ad_watch_list_row_image)).getDrawable()).getCreatedFromResId());
		favourites.list_view_watches.performItemClick(watchRow, 0, 0);
		ACAdWatchListView ads = AppDriver.next(favourites, ACAdWatchListView.class);
		ads.onWindowFocusChanged(true);	// as the framework does once its window is shown: the first page loads
		// ads_adapter is static, so it is read through the class; 3 is the number of region-1
		// for-sale ads.
		AppDriver.await("the search's ads", () -> ACAdWatchListView.ads_adapter.getCount() == 3);
		// Only the first 23 characters are compared, because the row title carries more text after
		// them.
		assertEquals("Volvo V70 2.4 automatic", text(ads.getListView().getChildAt(0), R.id.row_ad_title).substring(0, 23));
		assertEquals("a short page is the last: no load-more footer", 0, ads.getListView().getFooterViewsCount());
		ads.getListView().performItemClick(ads.getListView().getChildAt(0), 0, 0);
		Intent opened = shadowOf(ads).getNextStartedActivity();
		assertEquals(ACAdView.class.getName(), opened.getComponent().getClassName());
		// The extras carry the ad's id and a watches_list value of 1.
		assertEquals(101, opened.getIntExtra("ad_id", 0));
		assertEquals(1, opened.getIntExtra("watches_list", 0));

		// The list view's menu deletes the search and closes.
		menu = new PopupMenu(ads, ads.getListView()).getMenu();
		ads.onCreateOptionsMenu(menu);
		ads.onOptionsItemSelected(menu.findItem(R.id.ad_watch_list_view_menu_delete));
		assertEquals("Saved search removed", ShadowToast.getTextOfLatestToast());
		// Deleting closes the list view, so isFinishing is true straight after the menu item.
		assertTrue(ads.isFinishing());

		// Saved ads: ad 101 is there; a long press removes it.
		favourites.button_saved_ads.performClick();
		// Saved ads load on their own thread, savedAdsThread, not on background.
		settle(favourites.savedAdsThread);
		// list_view_saved_ads is static on ACAdWatch, so it is read through the class.
		assertEquals(1, ACAdWatch.list_view_saved_ads.getCount() - ACAdWatch.list_view_saved_ads.getFooterViewsCount());
		assertEquals("Volvo V70 2.4 automatic", text(ACAdWatch.list_view_saved_ads.getChildAt(0), R.id.row_ad_title).substring(0, 23));
		// Item 1 of the long-press dialog removes the ad; the list reloads afterwards, so it is
		// settled again before counting.
		longPressAndChoose(ACAdWatch.list_view_saved_ads, 0, 1);
		assertEquals("Ad removed from saved ads", ShadowToast.getTextOfLatestToast());
		settle(favourites.savedAdsThread);
		assertEquals(0, ACAdWatch.list_view_saved_ads.getCount() - ACAdWatch.list_view_saved_ads.getFooterViewsCount());

		// Back on the searches, the deleted one is gone.
		favourites.button_watches.performClick();
		// Switching back reloads the searches on background, which must end before the count.
		settle(favourites.background);
		assertEquals(0, favourites.list_view_watches.getCount() - favourites.list_view_watches.getFooterViewsCount());
	}

	/**
	 * Saves searches with a category, a subcategory and free text, then checks their titles, the
	 * Show and Delete choices, a search with no ads, the duplicate check and the ten-search limit.
	 */
	@Test
	public void aSavedSearchKeepsItsNarrowestCategoryAndFreeTextAndTheSearchItself() {
		start();
		// Before any save the device has no id: no saved searches, and the saved ads stay empty.
		ACAdWatch favourites = favourites();
		// With no watch id yet, both lists load empty.
		settle(favourites.background);
		assertEquals(0, favourites.list_view_watches.getAdapter().getCount() - favourites.list_view_watches.getFooterViewsCount());
		favourites.button_saved_ads.performClick();
		settle(favourites.savedAdsThread);
		assertEquals(0, ACAdWatch.list_view_saved_ads.getAdapter().getCount() - ACAdWatch.list_view_saved_ads.getFooterViewsCount());

		// The search tab reads its parameters from this shared map, so what is written here is
		// what the next saved search sends.
		HashMap<String, Object> map = ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES);
		try {
			// A category (not only its group) with free text: sent as c, the text as ISO-8859-1.
			map.put("category_group", "1000");
			map.put("category", "1040");
			map.put("query", "blå");
			saveSearch();
			assertEquals("Search saved", ShadowToast.getTextOfLatestToast());
			// A subcategory: the search map keeps its group.
			map.put("subcategory", "1041");
			saveSearch();
			assertEquals("Search saved", ShadowToast.getTextOfLatestToast());
			assertEquals("1000", map.get("category_group"));
			// Saving again with nothing changed gets the duplicate message.
			saveSearch();
			assertEquals("This search is already saved", ShadowToast.getTextOfLatestToast());

			favourites.button_watches.performClick();
			settle(favourites.background);
			// rowTitled returns the row's adapter position; category 1040 shows as Bicycles and
			// subcategory 1041 as Racing bikes, each with the quoted text and the region.
			int bicycles = rowTitled(favourites.list_view_watches, "Bicycles, \"blå\", Stockholm");
			rowTitled(favourites.list_view_watches, "Racing bikes, \"blå\", Stockholm");

			// Long press, Show: the saved search's ads; long press, Delete: it goes.
			longPressAndChoose(favourites.list_view_watches, bicycles, 0);
			Intent show = shadowOf(favourites).getNextStartedActivity();
			assertEquals(ACAdWatchListView.class.getName(), show.getComponent().getClassName());
			assertEquals("1040", show.getStringExtra("categoryId"));
			assertTrue(show.getStringExtra("query_string"), show.getStringExtra("query_string").contains("q=blå"));
			// Item 1 deletes the same row, leaving one saved search.
			longPressAndChoose(favourites.list_view_watches, bicycles, 1);
			assertEquals("Saved search removed", ShadowToast.getTextOfLatestToast());
			settle(favourites.background);
			assertEquals(1, favourites.list_view_watches.getAdapter().getCount() - favourites.list_view_watches.getFooterViewsCount());
			// It has no ads: the list view says so and closes.
			favourites.list_view_watches.performItemClick(null, rowTitled(favourites.list_view_watches, "Racing bikes, \"blå\", Stockholm"), 0);
			ACAdWatchListView none = AppDriver.next(favourites, ACAdWatchListView.class);
			none.onWindowFocusChanged(true);
			AppDriver.await("the no-ads message", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(none.getString(R.string.dialog_info_misspelled_or_no_ads_message2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// The negative button closes the message, after which the list view finishes.
			ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
			AppDriver.await("the list view to close", none::isFinishing);

			// Ten saved searches are the most the service keeps.
			for (int i = 0; i < 9; i++) {
				map.put("query", "q" + i);
				saveSearch();
				assertEquals("Search saved", ShadowToast.getTextOfLatestToast());
			}
			map.put("query", "one too many");
			saveSearch();
			assertEquals("You have too many saved searches", ShadowToast.getTextOfLatestToast());
		} finally {
			// The map is shared by the whole app and outlives the test, so the keys go even if an
			// assertion fails.
			map.remove("category_group");
			map.remove("category");
			map.remove("subcategory");
			map.remove("query");
		}
	}

	/**
	 * Each ad is opened straight from an intent, so the loop does not depend on the search list's
	 * order.
	 */
	@Test
	public void savingAdsPastTheLimitShowsTheTooManyToast() {
		start();
		// The service keeps five saved ads (Backend.MAX_SAVED_ADS): the sixth, saved by the ad view's button, is refused.
		for (int id = 101; id <= 106; id++) {
			ACAdView ad = Robolectric.buildActivity(ACAdView.class, new Intent(search, ACAdView.class).putExtra("ad_id", id)).setup().get();
			AppDriver.await("ad " + id, () -> ad.getListAdapter() != null);
			ACAdViewTest.find(ad.getListView(), R.id.ad_view_menu_list_save_ad_button).performClick();
			// Five saves succeed; the sixth, id 106, gets the limit message.
			assertEquals(id < 106 ? "Ad saved" : "You have too many saved ads", ShadowToast.getTextOfLatestToast());
			ad.finish();
		}
	}

	@Test
	public void aSavedSearchsPageLoadsOnceAndAFailedLoadCanBeRetried() {
		start();
		// The same intent opens the three list views below.
		Intent stockholm = listView("r=1&st=s");
		// The window loses and regains its focus while the first page loads: the page loads once.
		ACAdWatchListView ads = Robolectric.buildActivity(ACAdWatchListView.class, stockholm).setup().get();
		ads.onWindowFocusChanged(true);
		ads.onWindowFocusChanged(false);
		ads.onWindowFocusChanged(true);
		// The page from the intent was 1; it is 2 after exactly one load.
		settle(ads.background);
		assertEquals(3, ACAdWatchListView.ads_adapter.getCount());
		assertEquals(2, ads.ad_watch_list_view_page);

		// Opened without a network, a list view has no footer: when the network is back, it clicks no other screen's.
		ConnectivityManager connectivity = (ConnectivityManager) ads.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The network is cleared only while offline is built, then put back before any load.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ACAdWatchListView offline = Robolectric.buildActivity(ACAdWatchListView.class, stockholm).setup().get();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// footer is static; had offline clicked it, ads would have started a new thread, so its
		// background must stay the same object.
		Thread loaded = ads.background;
		offline.onWindowFocusChanged(true);
		assertSame(loaded, ads.background);

		// No reply (nothing listens on port 1): the load button comes back, and a tap loads the page.
		String api = BLEnvironment.API_URL;
		// API_URL is static, so pointing it at an unused port makes this load fail; it is restored
		// in finally before the retry.
		ACAdWatchListView retry = Robolectric.buildActivity(ACAdWatchListView.class, stockholm).setup().get();
		try {
			BLEnvironment.API_URL = "http://127.0.0.1:1/api/";
			retry.onWindowFocusChanged(true);
			settle(retry.background);
		} finally {
			BLEnvironment.API_URL = api;
		}
		// After the failed load the static footer is visible again, and clicking it loads with the
		// restored URL.
		assertEquals(View.VISIBLE, ACAdWatchListView.footer.getVisibility());
		ACAdWatchListView.footer.performClick();
		settle(retry.background);
		assertEquals(3, ACAdWatchListView.ads_adapter.getCount());

		// Free text with a '&' (H&M) cannot be split into the query: the load footer goes, and the app does not crash.
		ACAdWatchListView ampersand = Robolectric.buildActivity(ACAdWatchListView.class, listView("q=H&M&r=1")).setup().get();
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler records any exception thrown on the load thread, and the platform's
		// handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		try {
			ampersand.onWindowFocusChanged(true);
			settle(ampersand.background);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(platform);
		}
		assertNull(crash.get());
		assertEquals(0, ampersand.getListView().getFooterViewsCount());
	}

	/**
	 * Each delete must report its failure through a toast.
	 */
	@Test
	public void deletesThatGetNoReplySayTheyFailed() {
		// A saved ad and a saved search, each deleted while the adwatch service gives no reply (nothing listens on port 1).
		start();
		ACAdView ad = Robolectric.buildActivity(ACAdView.class, new Intent(search, ACAdView.class).putExtra("ad_id", 101)).setup().get();
		AppDriver.await("ad 101", () -> ad.getListAdapter() != null);
		ACAdViewTest.find(ad.getListView(), R.id.ad_view_menu_list_save_ad_button).performClick();
		ad.finish();
		saveSearch();
		ACAdWatch favourites = favourites();
		settle(favourites.background);
		String adwatch = BLEnvironment.API_ADWATCH_URL;
		try {
			// The unused port is set only around each delete; between them the real URL lets the
			// saved ads load.
			BLEnvironment.API_ADWATCH_URL = "http://127.0.0.1:1/adwatch/";
			longPressAndChoose(favourites.list_view_watches, 0, 1);
			assertEquals("Could not remove the saved search", ShadowToast.getTextOfLatestToast());
			settle(favourites.background);
			BLEnvironment.API_ADWATCH_URL = adwatch;
			favourites.button_saved_ads.performClick();
			settle(favourites.savedAdsThread);
			BLEnvironment.API_ADWATCH_URL = "http://127.0.0.1:1/adwatch/";
			longPressAndChoose(ACAdWatch.list_view_saved_ads, 0, 1);
			// A saved ad's failed delete shows the general message, not the saved-search one.
			assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
			settle(favourites.savedAdsThread);

			ACAdWatchListView ads = Robolectric.buildActivity(ACAdWatchListView.class, listView("r=1")).setup().get();
			Menu menu = new PopupMenu(ads, ads.getListView()).getMenu();
			ads.onCreateOptionsMenu(menu);
			// Reset so the assertion sees this delete's toast, not the earlier one with the same
			// text.
			ShadowToast.reset();
			ads.onOptionsItemSelected(menu.findItem(R.id.ad_watch_list_view_menu_delete));
			assertEquals("Could not remove the saved search", ShadowToast.getTextOfLatestToast());
		} finally {
			BLEnvironment.API_ADWATCH_URL = adwatch;
		}
	}

	/**
	 * Must run first in every test: it sets main and search, which the other helpers use.
	 */
	private void start() {
		main = AppDriver.start();
		search = (ACAdsList) main.getLocalActivityManager().getActivity("search");
		// The first page is ready once the static adapter exists, holds ads and the tab's static
		// background thread has ended.
		AppDriver.await("the first page", () -> ACAdsList.ads_adapter != null && ACAdsList.ads_adapter.getCount() > 0 && !ACAdsList.background.isAlive());
	}

	/** The intent the favourites tab opens a saved search's ads with. */
	private Intent listView(String query) {
		// The category, watch id and page are the same for every list view; the tests vary only
		// the query string.
		return new Intent(search, ACAdWatchListView.class).putExtra("categoryId", "0").putExtra("query_string", query)
				.putExtra("watch_query_id", "1").putExtra("ad_watch_list_view_page", 1);
	}

	private int positionOf(int listId) {
		int position = 0;
		// Walks the adapter's ads until the list id matches; an id not in the list runs past the
		// end and get throws.
		while (((ACListAd) ACAdsList.ads_adapter.getAds().get(position)).getListId() != listId)
			position++;
		return position;
	}

	/**
	 * The item is found by its title; without one an AssertionError ends the test.
	 */
	private void saveSearch() {
		Menu menu = new PopupMenu(search, search.getListView()).getMenu();
		search.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Save search")) {
				search.onOptionsItemSelected(menu.getItem(i));
				return;
			}
		throw new AssertionError("no Save search item");
	}

	private ACAdWatch favourites() {
		// The tab is made current before the activity is fetched from the local activity manager.
		main.getTabHost().setCurrentTabByTag("favorites");
		return (ACAdWatch) main.getLocalActivityManager().getActivity("favorites");
	}

	private static String watchId() {
		// Mode 0 is MODE_PRIVATE; the empty default means no id has been stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("watch_unique_id", 0).getString("watch_unique_id", "");
	}

	/** The thread has ended and its reply is on screen. */
	private static void settle(Thread worker) {
		// Idling after the thread ends runs what it posted to the main thread, such as adapter
		// updates and toasts.
		AppDriver.await("the load", () -> worker != null && !worker.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches only the laid-out rows, adds getFirstVisiblePosition to turn a child index into an
	 * adapter position, and lists the titles it saw on failure; rows without a title view are
	 * skipped.
	 */
	private static int rowTitled(ListView list, String title) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = (TextView) list.getChildAt(i).findViewById(R.id.ad_watch_list_row_title);
			if (row != null && row.getText().toString().equals(title))
				return list.getFirstVisiblePosition() + i;
			shown.append(row == null ? "" : "[" + row.getText() + "]");
		}
		throw new AssertionError(title + " not in " + shown);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A long press on a row, then an item of the dialog the app shows for it. */
	private static void longPressAndChoose(ListView list, int position, int item) {
		// Idling first lays out the rows; position is turned back into a child index, and idling
		// again shows the dialog the long press opens.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(item);
	}
}
