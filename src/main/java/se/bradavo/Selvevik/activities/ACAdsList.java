/*
 * Shows a paged list of ads fetched from a web service next to a sliding drawer of search
 * parameters, and can save the current search as an ad watch. All search state lives in the shared
 * ACReferences object and its parameter map, which the choosers, the search button and the drawer
 * write to. createNewSearchParameters rebuilds the drawer rows on a thread that reports to
 * fetchParamsHandler, and a click on the load-more footer starts a thread that waits for that
 * rebuild, turns the map into query parameters through the url_translation mapping and hands the
 * fetched page to handler. handler appends each page, advances the page counter and manages the
 * footer rows, or shows the no-ads overlay or an error dialog. A new search therefore clears the
 * list, restores the footer, rebuilds the parameters and only then clicks the footer, which
 * getLatestNavigationTitle does as its first step. Much of this state is static, shared by the
 * static handler, createNewSearchParameters and the activity instance.
 */
package se.bradavo.Selvevik.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.bradavo.Selvevik.adapters.ACAdsListAdapter;
import se.bradavo.Selvevik.adapters.ACSearchParametersAdapter;
import se.bradavo.Selvevik.application.SelvevikApplication;
import se.bradavo.Selvevik.viewholders.ACViewHolder;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.ACRESTClient;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACAdsDataSet;
import se.bradavo.SelvevikCore.datasets.ACListAd;
import se.bradavo.SelvevikCore.parameters.ACParameter;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.settings.ACSettings;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

/**
 * Android Application Selvevik List View Activity
 * The actual Selvevik List View Activity
 */
public class ACAdsList extends ListActivity implements AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener, LocationListener {
    // Public ads adapter to access through other classes
    public static ACAdsListAdapter ads_adapter;
    /**
     * Same list view as getListView(), stored at the end of onCreate; the download handler uses it
     * to click a row after a page loads.
     */
    public static ListView listView;
    /**
     * Adapter behind the drawer's parameter list; createNewSearchParameters empties it and
     * fetchParamsHandler refills it from parameters.
     */
    public static ACSearchParametersAdapter acSearchParametersAdapter;
    /**
     * Parameter list inside the sliding drawer; its scroll offset is saved before each rebuild and
     * restored once the new rows arrive.
     */
    public static ListView parametersListView;
    /**
     * JSON object read from the raw url_translation resource in onCreate, mapping keys of the
     * shared parameter map to query names. optString gives "" for a key it lacks, and both the ad
     * download and the saved-search URL treat that empty result as "no translation".
     */
    public static JSONObject urlTranslation;
    // Watch id
    public static final String PREFS_NAME = "watch_unique_id";
    // Two download Threads, one for search parameters, another for Ads download
    public static Thread background;
    /**
     * Most recent parameter-loading thread; every createNewSearchParameters call replaces it, and
     * the footer listener joins the one current at click time before reading the parameter map.
     */
    public static Thread fetchSearchParamThread;
    /**
     * Static activity context used by createNewSearchParameters' callers and the URL-translation
     * load; reassigned in onCreate and onResume so it points at the latest instance.
     */
    public static Context context;
    // Field Help text in search field
    EditText searchField;
    Button searchButton;

    // Sliding drawer between Options menu and Title Navigation
    SlidingDrawer drawer;
    boolean isRunning = false;

    private Button mBtnChooseCategory;
    private Button mBtnChooseRegion;

    boolean softInputMode = true;

    CheckBox checkbox_company_ads;
    CheckBox checkbox_show_cheapest_first;

    private ViewSwitcher switcher;
    public static Button footer;
    private View mNoAdsOverlay;

    View progress;

    //LOCATION
    String provider;
    Location currentLocation;
    Criteria criteria;
    LocationManager locationManager;
    int gps_checked = 0;
    /**
     * When this is 1, the download handler finishes the ad view opened with request code 10 after
     * a page is appended, clicks the row at ACAdView.list_view_position again, and sets this back
     * to 0.
     */
    public static int ad_view_more_check = 0;

    static TextView navigationTitleCategory,
            navigationTitleLocation;

    static boolean setNavTitle = false;

    /**
     * Category group label shared by the category chooser result, setNavTitleHandler and the title
     * and hint fallbacks, which use it only when no category or subcategory name is set in ref.
     */
    static String category_group_name;
    String region_name;

    /**
     * Shared search state singleton holding the page counter, search string, region, category and
     * location names that tracking, titles and downloads all read.
     */
    static private ACReferences ref;
    /**
     * Written by the download thread and read by handler on the main thread after its message;
     * null there means the fetch failed and selects the error dialog.
     */
    public ACAdsDataSet acAdsExtraDataSet;
    public ArrayList<ACListAd> acAdsArrayList;

    /**
     * setNavTitleHandler reads only its first object, taking the region from either a "region" or
     * a "location_to_munic.0.region" key.
     */
    static JSONArray jsonArray;

    int adsTotal;

    /**
     * Loading row at the foot of the parameter list, made visible when a rebuild starts and hidden
     * by fetchParamsHandler when the parameters arrive.
     */
    static View loadFooterView;
    /**
     * Padding row placed below the load-more switcher once the list holds more than six ads; it is
     * also the position the idle-scroll check looks for.
     */
    static TextView emptyCell;

    /**
     * Scroll state of the parameter list, captured in createNewSearchParameters before the rows
     * are cleared. savedPosition starts at -1, which makes fetchParamsHandler skip the restore;
     * savedListTop is the pixel offset of the first visible row, 0 when no row exists.
     */
    public static int savedListTop = 0;
    public static int savedPosition = -1;

    // WATCH
    String watch_unique_id;

    /**
     * Options menu item ids matched in onOptionsItemSelected; they are separate from the request
     * codes given to startActivityForResult even where the values coincide.
     */
    private static final int MENU_CHOOSE_REGION = 0;
    private static final int MENU_CHOOSE_CATEGORY = 1;
    private static final int MENU_SAVE_SEARCH = 2;
    private static final int MENU_CHOOSE_SETTINGS = 4;

    // ImageButtons
    ImageButton titleMenuButton;
    ImageButton titleSearchButton;
    Spinner typeSpinner;
    Spinner locationSpinner;
    /**
     * Set in onStop so onResume re-sends tracking only when returning from a stop, not on the
     * first resume that follows onCreate.
     */
    private boolean hasStopped = false;
    /**
     * Receives the arg1 == 1 message from the thread started in createNewSearchParameters; only
     * then is the adapter filled, since that thread assigns parameters off the main thread.
     */
    static Handler fetchParamsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                loadFooterView.setVisibility(View.GONE);
                acSearchParametersAdapter.addParameters(parameters);
                // The restore is posted to the list's queue so it runs after the list has taken
                // the new rows; called directly it would position a list still holding the cleared
                // content.
                parametersListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (savedPosition >= 0) {
                            parametersListView.setSelectionFromTop(savedPosition, savedListTop);
                        }
                    }
                });
            }
        }
    };
    int firstVisibleChild,
            lastVisibleChild;

    // gestures
    GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    /**
     * Sets the category button, derives the region from the first object of jsonArray, stores it
     * in ref and the parameter map, then starts a fresh first-page search. A JSONException from
     * the array is caught with nothing done, so the titles can be left half updated and no search
     * starts.
     */
    Handler setNavTitleHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (msg.arg1 == 1) {
                    // A null group in ref falls back to the localized "all categories" text.
                    if (ref.category_group_name == null)
                        category_group_name = getString(R.string.ads_list_search_field_all_categories);
                    else
                        category_group_name = ref.category_group_name;

                    mBtnChooseCategory.setText(category_group_name);
                    if (jsonArray.getJSONObject(0).has("region")){
                        // The region value is a string parsed to an Integer and used as the lookup
                        // key into getRegions(); for "12", the entry at key 12 supplies the button
                        // text, the stored name and the id.
                        mBtnChooseRegion.setText(acSettings.getRegionsDataSet().getRegions().get(Integer.valueOf(jsonArray.getJSONObject(0).getString("region"))).getName());
                        ref.region_name = acSettings.getRegionsDataSet().getRegions().get(Integer.valueOf(jsonArray.getJSONObject(0).getString("region"))).getName();
                        ref.region_id = acSettings.getRegionsDataSet().getRegions().get(Integer.valueOf(jsonArray.getJSONObject(0).getString("region"))).getId();
                        // The region id also goes into the shared parameter map so the next
                        // download and any saved search filter on it.
                        ACReferences.addHashMapValue("region", ref.region_id, ACReferences.ParameterType.LIST_PARAMETER_VALUES);
                    }
                    else if (jsonArray.getJSONObject(0).has("location_to_munic.0.region")){
                        mBtnChooseRegion.setText(acSettings.getRegionsDataSet().getRegions().get(Integer.valueOf(jsonArray.getJSONObject(0).getString("location_to_munic.0.region"))).getName());
                        ref.region_name = acSettings.getRegionsDataSet().getRegions().get(Integer.valueOf(jsonArray.getJSONObject(0).getString("location_to_munic.0.region"))).getName();
                        ref.region_id = acSettings.getRegionsDataSet().getRegions().get(Integer.valueOf(jsonArray.getJSONObject(0).getString("location_to_munic.0.region"))).getId();
                        ACReferences.addHashMapValue("region", ref.region_id, ACReferences.ParameterType.LIST_PARAMETER_VALUES);
                    }

                    // Order matters: the hard-reset parameter rebuild starts its thread first, the
                    // switcher flips back to its button, and the synthetic footer click then
                    // starts a download that joins that thread.
                    createNewSearchParameters(ACAdsList.this, true);
                    switcher.showPrevious();
                    ACAdsList.footer.performClick();
                }
            } catch (JSONException e) {
            }
        }
    };

    /**
     * Runs on the main thread after each download thread finishes, reading the outcome from
     * acAdsExtraDataSet and acAdsArrayList rather than from the message. A failed fetch shows an
     * error dialog, a total of "0" shows the no-ads overlay, and otherwise the page is appended.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (acAdsExtraDataSet != null) {
                // The total is compared as a string; on "0" the switcher goes back to its button
                // and is removed from the list so no further pages are requested, and the overlay
                // covers the list.
                if (acAdsExtraDataSet.getSearchTotal().equals("0")) {
                    new AlertDialog.Builder(ACAdsList.this)
                            .setIcon(R.drawable.ic_dialog_info)
                            .setTitle(R.string.dialog_info_misspelled_or_no_ads_title)
                            .setMessage(R.string.dialog_info_misspelled_or_no_ads_message)
                            .setNegativeButton(R.string.dialog_button_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .create();
                    switcher.showPrevious();
                    getListView().removeFooterView(switcher);
                    mNoAdsOverlay.setVisibility(View.VISIBLE);
                } else {
                    // Appending keeps earlier pages; the counter advances only after a successful
                    // append, and the next footer click sends the new value as "o".
                    mNoAdsOverlay.setVisibility(View.GONE);
                    ads_adapter.addAds(acAdsArrayList);
                    ref.ads_list_page++;

                    // Removes emptyCell as many times as there are footers so every copy goes;
                    // removing a view that is not a footer does nothing, and the switcher is
                    // untouched.
                    int footerCount = getListView().getFooterViewsCount();
                    for(int i = 0; i < footerCount; i++) {
                        getListView().removeFooterView(emptyCell);
                    }

                    // A page shorter than the page size is the last one, so the load-more switcher
                    // is dropped; for example, 12 ads returned with 20 per page.
                    if(acAdsExtraDataSet.getAds().size() < acAdsExtraDataSet.getNumPerPage()) {
                        getListView().removeFooterView(switcher);
                    }

                    // The padding row is re-added after the switcher so it sits below it, but only
                    // once more than six ads are listed.
                    if(ads_adapter.getCount() > 6) {
                        getListView().addFooterView(emptyCell);
                    }

                    if (ad_view_more_check == 1) {
                        // Request code 10 is the one onListItemClick uses for the ad view, so that
                        // screen is finished and reopened through performItemClick on a freshly
                        // built row at the same position.
                        finishActivity(10);
                        listView.performItemClick(ads_adapter.getView(ACAdView.list_view_position, null, null), ACAdView.list_view_position, ACAdView.list_view_position);
                        ad_view_more_check = 0;
                    }

                    // footerListener showed the progress child with showNext; showPrevious returns
                    // to the load-more button.
                    switcher.showPrevious();
                }
            } else {
                // A null data set means fetchAds returned nothing; the switcher is removed so the
                // list shows no load-more button behind the dialog.
                Dialog dialog = new AlertDialog.Builder(ACAdsList.this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.dialog_alert_failure_message)
                        .setNegativeButton(R.string.dialog_button_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
                switcher.showPrevious();
                getListView().removeFooterView(switcher);
                dialog.show();
            }
        }
    };

    /**
     * True only when an active network exists and is connected or connecting; with no active
     * network the info is null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ads_list);

        // Being offline only shows a dialog; onCreate continues and the first download below is
        // still attempted.
        if (!isOnline()) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_alert_network_failure_message)
                    .setNegativeButton(R.string.dialog_button_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .create();
            dialog.show();
        }

        acTNSSIFOHelper = new ACTNSSIFOHelper();
        acSelvevikConnection = ACSelvevikConnection.getACSelvevikConnection(this);

        context = this;
        // Holds the load-more button as its first child and the progress row as its second;
        // showNext and showPrevious swap between them, and the whole switcher is the list's
        // footer.
        switcher = new ViewSwitcher(this);

        drawer = (SlidingDrawer) findViewById(R.id.drawer);
        drawer.setOnDrawerOpenListener(onDrawerOpenListener);
        drawer.setOnDrawerCloseListener(onDrawerCloseListener);

        mBtnChooseCategory = (Button)findViewById(R.id.btnChooseCategory);
        mBtnChooseRegion   = (Button)findViewById(R.id.btnChooseRegion);
        mNoAdsOverlay      = findViewById(R.id.no_ads_overlay);

        // Title Navigation
        navigationTitleCategory = (TextView) findViewById(R.id.ads_list_title_category);
        navigationTitleLocation = (TextView) findViewById(R.id.ads_list_title_location);

        titleSearchButton = (ImageButton) findViewById(R.id.ads_list_title_search_button);
        titleSearchButton.setOnClickListener(titleSearchButtonListener);

        titleMenuButton = (ImageButton) findViewById(R.id.ads_list_title_menu_button);
        titleMenuButton.setOnClickListener(titleMenuButtonListener);

        // Padding row that takes no action; the empty listener absorbs taps on it.
        emptyCell = (TextView) View.inflate(this, R.layout.emptycell, null);
        emptyCell.setClickable(false);
        emptyCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Do nothing
            }
        });

        ref = ACReferences.getACReferences();

        ((TextView)findViewById(R.id.txtNoAdsOverlayTitle)).setText(R.string.dialog_info_misspelled_or_no_ads_title);
        ((TextView)findViewById(R.id.txtNoAdsOverlayContent)).setText(R.string.dialog_info_misspelled_or_no_ads_message);

        // Static settings shared with createNewSearchParameters, whose background thread calls
        // searchParameter on it; it has to be set before that method first runs.
        acSettings = ACSettings.getACSettings(this);

        // The categories fetch is started with a new Handler on this thread; nothing in this class
        // reads its result.
        ACSelvevikConnection.fetchCategories(this, new Handler());
        // Page 1 makes the first footer click remove the padding row and restore the switcher
        // footer if missing.
        ref.ads_list_page = 1;

        mBtnChooseCategory.setText(getString(R.string.ads_list_menu_category_chooser));
        mBtnChooseRegion.setText(getString(R.string.ads_list_menu_region_chooser));

        mBtnChooseCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategorySelector();
            }
        });

        mBtnChooseRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegionSelector();
            }
        });


        footer = (Button) View.inflate(this, R.layout.btn_loadmore, null);
        footer.setOnClickListener(footerListener);

        progress = View.inflate(this, R.layout.loading_footer, null);
        progress.setClickable(false);
        progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });

        // The switcher is attached as a footer before setListAdapter, which older ListView
        // versions require for footers to appear.
        switcher.addView(footer);
        switcher.addView(progress);
        getListView().addFooterView(switcher);

        ads_adapter = new ACAdsListAdapter(ACAdsList.this, new ArrayList<ACListAd>());
        setListAdapter(ads_adapter);

        getListView().setOnScrollListener(this);
        getListView().setOnItemSelectedListener(this);
        getListView().setOnKeyListener(listViewOnKeyListener);

        searchField = (EditText) findViewById(R.id.search_field);
        // Both the keyboard's search action and IME_NULL, sent for an Enter key from a hardware
        // keyboard, trigger the search button; searchButton is assigned just below, which is in
        // time because the listener runs only on later input.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchButton.performClick();
                    handled = true;
                }
                else if (actionId == EditorInfo.IME_NULL) {
                    searchButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setOnClickListener(searchButtonListener);

        parametersListView = (ListView) findViewById(R.id.search_parameters_list);

        // Added before setAdapter and then hidden; createNewSearchParameters shows it while the
        // parameters load.
        loadFooterView = View.inflate(this, R.layout.ad_view_listview_load_footer, null);
        parametersListView.addFooterView(loadFooterView);
        loadFooterView.setVisibility(View.GONE);

        acSearchParametersAdapter = new ACSearchParametersAdapter(this);
        parametersListView.setAdapter(acSearchParametersAdapter);
        parametersListView.setItemsCanFocus(false);
        // Multiple choice lets several parameter rows stay checked at once.
        parametersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Init URL translation
        InputStream inputStream = context.getResources().openRawResource(R.raw.url_translation);
        // The resource is read in 1000-byte chunks until read returns -1, each chunk decoded with
        // the platform default charset and appended.
        byte[] buffer = new byte[1000];
        int readLength;
        StringBuilder sb = new StringBuilder();
        try {
            while ((readLength = inputStream.read(buffer)) >= 0) {
                sb.append(new String(buffer, 0, readLength));
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String translationJSONContent = sb.toString();
        // If parsing fails urlTranslation keeps its earlier value, null on first load, and the
        // download then sends only the page number while a saved-search URL carries no search
        // parameters.
        try {
            urlTranslation = new JSONObject(translationJSONContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Default region
        String default_region_id = BLEnvironment.get_settings("default.region.id");
        // A configured default region applies only when the setting is non-empty and the regions
        // data set is loaded; it is written both to ref and into the parameter map.
        if (default_region_id != null && !default_region_id.equals("") && acSettings.getRegionsDataSet() != null) {
            ref.region_id = default_region_id;
            ref.region_name = acSettings.getRegionsDataSet().getRegionById(default_region_id).getName();
            ACReferences.addHashMapValue("region", ref.region_id, ACReferences.ParameterType.LIST_PARAMETER_VALUES);
        }

        // The parameter rebuild starts before getLatestNavigationTitle, whose footer click starts
        // the first download; that download joins this rebuild's thread before reading the map.
        createNewSearchParameters(ACAdsList.this, true);
        getLatestNavigationTitle();

        // Cached in the static field for the download handler; animation and scrolling caches are
        // then turned off on it.
        listView = getListView();

        listView.setAnimationCacheEnabled(false);
        listView.setScrollingCacheEnabled(false);

    }

    private static ACSettings acSettings;
    static ArrayList<ACParameter> parameters;

    /**
     * Rebuilds the drawer's parameter rows for the current search. It needs onCreate to have set
     * parametersListView, loadFooterView and acSettings; it saves the scroll state, clears the
     * adapter, and starts a thread that calls acSettings.searchParameter with the hardReset flag
     * and posts arg1 = 1 to fetchParamsHandler. The new thread replaces fetchSearchParamThread,
     * which the next footer click joins.
     */
    public static void createNewSearchParameters(final Context context, final Boolean hardReset) {

        savedPosition = parametersListView.getFirstVisiblePosition();
        View v = parametersListView.getChildAt(0);
        savedListTop = (v == null) ? 0 : v.getTop();

        loadFooterView.setVisibility(View.VISIBLE);
        if (acSearchParametersAdapter != null) {
            acSearchParametersAdapter.hasStableIds();
            acSearchParametersAdapter.removeParameters();
        }
        fetchSearchParamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // parameters is static and written here off the main thread; fetchParamsHandler
                // reads it only after this message is delivered.
                parameters = acSettings.searchParameter(context, hardReset, ACReferences.ParameterType.LIST_PARAMETER_VALUES);
                Message msg = new Message();
                msg.arg1 = 1;
                fetchParamsHandler.sendMessage(msg);
            }
        });
        fetchSearchParamThread.start();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed so the static context refers to the instance now in front.
        context = this;

        // Tracking is re-sent once per return from a stop, and the flag is cleared so later
        // resumes without a stop send nothing.
        if (hasStopped) {
            hasStopped = false;
            // Re-send tracking when coming back to the list
            acTNSSIFOHelper.sendAdListMessageForContext();
            xitiTag();
            SelvevikApplication.sendGAScreenView("Listing page");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored watch id, or "" when none has been saved yet.
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        watch_unique_id = settings.getString("watch_unique_id", "");
    }

    @Override
    public void onStop() {
        super.onStop();

        hasStopped = true;

        // provider is set only by checkGps, so updates are removed only when they could have been
        // requested.
        if(provider != null)
            locationManager.removeUpdates(this);
    }

    /**
     * Fills the tracking utility from ref and the parameter map, then sends a listing tag.
     * Category defaults to "0"; scope is regionExtent or "1"; the keyword flag is "1" with a
     * search string and "2" without; seller type is "all" only when commercialAds prints as
     * "true", else "private". For category_id "5" the tag name is "category.5".
     */
    private void xitiTag() {
        String categoryId = "0";

        if ((ref.category_id != null) && !ref.category_id.equals(""))
            categoryId = ref.category_id;

        HashMap<String, Object> params = ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES);

        BLXITIUtil.xitiUtil(this).setPageType("listing");
        BLXITIUtil.xitiUtil(this).setRegion(ref.region_id);
        BLXITIUtil.xitiUtil(this).setLanguage(BLEnvironment.LANG);

        // Set property values to track
        if (params.containsKey("type"))
            BLXITIUtil.xitiUtil(this).setResultAdType(params.get("type").toString());

        if (params.containsKey("regionExtent"))
            BLXITIUtil.xitiUtil(this).setResultScope(params.get("regionExtent").toString());
        else
            BLXITIUtil.xitiUtil(this).setResultScope("1");

        if (ref.search_string != null && ref.search_string.length() > 0)
            BLXITIUtil.xitiUtil(this).setKeyword("1");
        else
            BLXITIUtil.xitiUtil(this).setKeyword("2");

        if (params.containsKey("commercialAds") && params.get("commercialAds").toString().equals("true"))
            BLXITIUtil.xitiUtil(this).setResultSellerType("all");
        else
            BLXITIUtil.xitiUtil(this).setResultSellerType("private");

        BLXITIUtil.xitiUtil(this).sendTag("category." + categoryId, "listing");
    }

    // Go to last navigation title. From view
    public void getLatestNavigationTitle() {

        // Starts a download of the current page through the footer listener first, then sets the
        // button titles from ref. The category title takes the most specific of subcategory,
        // category and group names, falling back to "all categories".
        footer.performClick();

        String categoryGroup;

        if (ref.subcategory_name != null)
            categoryGroup = ref.subcategory_name;
        else if (ref.category_name != null)
            categoryGroup = ref.category_name;
        else if (category_group_name != null)
            categoryGroup = category_group_name;
        else
            categoryGroup = getString(R.string.ads_list_search_field_all_categories);

        String location;

        // regionExtent is stored as a String and parsed; 3 shows the whole country, 2 the
        // near-text plus the region name, and otherwise city, municipality or region name in that
        // order. A city "A" in region "B" gives "A,B", a municipality gives "A, B".
        int regionExtent = 0;
        if (ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES).containsKey("regionExtent"))
            regionExtent = Integer.valueOf((String)ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES).get("regionExtent"));

        if (regionExtent == 3)
            location = getString(R.string.ENTIRE_COUNTRY);
        else if (regionExtent == 2)
            location = getString(R.string.NEAR) + " " + ref.region_name;
        else if (ref.city_name != null)
            location = ref.city_name + "," + ref.region_name;
        else if (ref.municipality_name != null)
            location = ref.municipality_name + ", " + ref.region_name;
        else if (ref.region_name != null)
            location = ref.region_name;
        else
            location = getString(R.string.ENTIRE_COUNTRY);

        mBtnChooseCategory.setText(categoryGroup);
        mBtnChooseRegion.setText(location);

        // A stored search string is put back in the field; a null or empty one leaves the field as
        // it is.
        if (ref.search_string != null && !ref.search_string.equals(""))
            searchField.setText(ref.search_string);

        // Any pending location updates stop once the titles are refreshed.
        if (provider != null) {
            // Remove gps
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Opens the tapped ad in ACAdView with request code 10 unless the drawer is open. The loop
     * only matches positions below the ad count, so footer rows open nothing. Extras carry the
     * ad's list id or -1, the position, the company-plus-private total parsed as an integer or -1,
     * and saved_ad_check set to 0.
     */
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
        if (!drawer.isOpened()) {
            for (int i = 0; i < ads_adapter.getCount(); i++) {

                if (i == position) {
                    Intent intent = new Intent(ACAdsList.this, ACAdView.class);

                    if (ads_adapter != null &&
                            ads_adapter.getAds() != null &&
                            ads_adapter.getAds().get(position) != null) {
                        intent.putExtra("ad_id",
                                ads_adapter.getAds().get(position).getListId());
                    } else {
                        intent.putExtra("ad_id", -1);
                    }

                    intent.putExtra("list_item_position", position);

                    if (acAdsExtraDataSet != null && acAdsExtraDataSet.getCompanyAndPrivateAdsTotal() != null) {
                        intent.putExtra("total_ads", Integer.valueOf(acAdsExtraDataSet.getCompanyAndPrivateAdsTotal()));
                    } else {
                        intent.putExtra("total_ads", -1);
                    }

                    // Indicate to tell adlist when going back OnActivityResult
                    intent.putExtra("saved_ad_check", 0);

                    startActivityForResult(intent, 10);

                    break;
                }
            }
        }
    }

    /**
     * Scroll offsets are not used; loading is driven by onScrollStateChanged.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    /**
     * When scrolling stops with the last visible position equal to the ad count plus one and the
     * button showing, the next page is requested. With 20 ads at positions 0 to 19, the switcher
     * is 20 and the padding row 21, so reaching the padding row triggers it; isShown is false
     * while the progress child is displayed, which blocks a second request.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (view.getLastVisiblePosition() == ads_adapter.getCount() + 1
                        && footer.isShown()) {
                    footer.performClick();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Starts one page download: the switcher shows its progress child, tracking is sent, and a
     * thread translates the shared parameter map into query parameters, calls fetchAds and posts
     * to handler.
     */
    protected View.OnClickListener footerListener = new View.OnClickListener() {
        public void onClick(View v) {

            // On the first page the padding row is taken off and the switcher re-added if the list
            // has no footers, as after a search that ended with the switcher removed.
            if (ref.ads_list_page == 1) {
                getListView().removeFooterView(emptyCell);
                if(getListView().getFooterViewsCount() == 0)
                    getListView().addFooterView(switcher);
            }

            switcher.showNext();

            acTNSSIFOHelper.sendAdListMessageForContext();
            xitiTag();
            SelvevikApplication.sendGAScreenView("Listing page");

            // The parameters thread started with this search writes into the map (the default type,
            // a hard reset's removals), so the download waits for it before reading the map.
            final Thread searchParamThread = fetchSearchParamThread;
            background = new Thread(new Runnable() {
                public void run() {
                    try {
                        // If the join is interrupted the download simply goes ahead with the map
                        // as it stands.
                        searchParamThread.join();
                    } catch (InterruptedException e) {
                    }
                    HashMap<String, Object> hashMap = ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES);

                    Set<String> keySet = hashMap.keySet();
                    Iterator<String> keyIterator = keySet.iterator();

                    HashMap<String, Object> getParameters = new HashMap<String, Object>();

                    String str;
                    while (keyIterator.hasNext()) {
                        str = keyIterator.next();

                        // Keys the translation lacks are passed on under their own name, but only
                        // when the key is non-empty and the value is a String; ranges and booleans
                        // without a translation are dropped.
                        if (urlTranslation != null) {
                            if (urlTranslation.optString(str).equals(""))
                            {
                                if (str.equals("") == false && hashMap.get(str).getClass() == String.class)
                                    getParameters.put(str, hashMap.get(str));

                                continue;
                            }
                            else {
                                // Region with a city becomes one value joined by an underscore
                                // under the region's translated name; region "11" and city "3"
                                // give "11_3".
                                if (str.equals("region") && hashMap.get("city") != null) {
                                    getParameters.put(urlTranslation.optString(str), (hashMap.get(str) + "_" + hashMap.get("city")));
                                    continue;
                                } else if (str.equals("type")) {
                                    if (!hashMap.containsKey("category_group")) {
                                        if (!hashMap.get("type").equals("a")) {
                                            getParameters.put(urlTranslation.optString(str), hashMap.get(str));
                                        }
                                    } else {
                                        getParameters.put(urlTranslation.optString(str), hashMap.get(str));
                                    }
                                } else if (urlTranslation.optString(str).length() > 0) {
                                    if (hashMap.get(str).getClass() == String.class) {
                                        if (str.equals("category_group") || str.equals("category") ||
                                                str.equals("subcategory")) {
                                            if (hashMap.get(str) != null) {

                                                if ((str.compareTo("category_group") == 0 &&
                                                        !getParameters.containsKey(urlTranslation.optString(str))) ||
                                                        str.compareTo("category_group") != 0) {
                                                    getParameters.put(urlTranslation.optString(str), hashMap.get(str));
                                                }
                                            }
                                        } else {
                                            getParameters.put(urlTranslation.optString(str), hashMap.get(str));
                                        }
                                    } else if (hashMap.get(str).getClass() == HashMap.class) {
                                        // A range map becomes the translated name plus "s" for its
                                        // start and plus "e" for its end; either half is sent
                                        // alone when the other is null.
                                        HashMap<String, String> range = (HashMap<String, String>) hashMap.get(str);
                                        if (range.get("start") != null) {
                                            getParameters.put(urlTranslation.optString(str) + "s", range.get("start"));
                                        }
                                        if (range.get("start") != null && range.get("end") != null) {
                                            getParameters.put(urlTranslation.optString(str) + "e", range.get("end"));
                                        } else if (range.get("end") != null) {
                                            getParameters.put(urlTranslation.optString(str) + "e", range.get("end"));
                                        }
                                    } else if (hashMap.get(str).getClass() == Boolean.class) {
                                        // commercialAds maps true to "a" and false to "p",
                                        // sortByPrice to "1" or "0"; any other boolean is sent as
                                        // "1" when true and left out when false.
                                        Boolean valueIsSet = (Boolean) hashMap.get(str);

                                        if (valueIsSet) {
                                            if (str.equals("commercialAds"))
                                                getParameters.put(urlTranslation.optString(str), "a");
                                            else if (str.equals("sortByPrice"))
                                                getParameters.put(urlTranslation.optString(str), "1");
                                            else
                                                getParameters.put(urlTranslation.optString(str), "1");
                                        } else {
                                            if (str.equals("commercialAds"))
                                                getParameters.put(urlTranslation.optString(str), "p");
                                            else if (str.equals("sortByPrice"))
                                                getParameters.put(urlTranslation.optString(str), "0");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The page counter goes out under "o" as an Integer; it is 1 after a reset and
                    // advanced by handler after each appended page.
                    getParameters.put("o", ref.ads_list_page);
                    // fetchAds runs on this worker thread; a null result stays in
                    // acAdsExtraDataSet so handler shows the error dialog, and the previous ad
                    // list is then kept.
                    acAdsExtraDataSet = ACSelvevikConnection.fetchAds(ACAdsList.this, getParameters);

                    if (acAdsExtraDataSet != null)
                        acAdsArrayList = acAdsExtraDataSet.getAds();

                    // The message carries no data; handler reads the fields set above.
                    handler.sendMessage(handler.obtainMessage());
                }

            });

            isRunning = true;
            background.start();
        }
    };


    /**
     * Callback for a loaded image. It scans only the rows currently on screen and sets the bitmap
     * on the first row whose holder URL equals url; a null url matches nothing, rows without a tag
     * are skipped, and any exception, such as a tag of another type, ends the scan.
     */
    public void didLoadImage(Bitmap bitmap, String url) {
        ListView listView = getListView();

        int count = listView.getChildCount();
        View view;
        for (int i = 0; i < count; i++) {
            try {
                view = listView.getChildAt(i);
                if (view.getTag() != null) {
                    ACViewHolder holder = (ACViewHolder) view.getTag();
                    if (url != null && url.equals(holder.image_url)) {
                        holder.icon.setImageBitmap(bitmap);
                        break;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public void didFailLoadingImage(String url) {
    }

    /**
     * With the drawer open, Back moves the whole task to the background and closes the drawer,
     * consuming the key; otherwise the default Back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && drawer.isOpened()) {
            moveTaskToBack(true);
            drawer.animateClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //LISTENERS
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The search key toggles the drawer and restarts input on the search field; the soft
        // keyboard is forced open only when the hardware keyboard is hidden.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            drawer.animateToggle();
            // Open Keyboard when drawer is opening
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.restartInput(searchField);
            // Open HWKeyboard
            Configuration config = getResources().getConfiguration();
            if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
            return true;

        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Handles the region chooser (0), the category chooser (1) and request code 3, which returns a
     * parameter row position. A new search starts only when a download thread exists and has
     * finished; while one is running the chosen names are stored but nothing reloads, and with no
     * thread yet an error dialog is shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Region
            case 0:
                if (resultCode == RESULT_OK) {
                    // The chosen name is kept in this field; the titles read the region from ref
                    // instead.
                    region_name = data.getExtras().getString("region_name");

                    // Reset webservice labels. For new region
                    xitiTag();
                    SelvevikApplication.sendGAScreenView("Listing page");

                    if (background != null) {
                        if (!background.isAlive() && switcher != null) {

                            // Remove old data before loading a new
                            // resets array
                            if (acAdsArrayList != null && acAdsArrayList.size() > 0)
                                acAdsArrayList.clear();
                            // remove all items from ads_adapter
                            if (ads_adapter.getCount() > 0)
                                ads_adapter.removeAds();
                            // adds a footer/button
                            if (getListView().getFooterViewsCount() <= 0)
                                getListView().addFooterView(switcher);

                            // This comes after the list is cleared and the footer is restored, and
                            // before the click in getLatestNavigationTitle, whose download waits
                            // for these parameters, so it fills an empty list with the new search.
                            createNewSearchParameters(ACAdsList.this, true);

                            // update the navigation titles
                            getLatestNavigationTitle();

                            // Set hint search text
                            if (ref.subcategory_name != null)
                                searchField.setHint(getString(R.string.ads_list_search_field_default_text) + " " + ref.subcategory_name + "...");

                            else if (ref.category_name != null)
                                searchField.setHint(getString(R.string.ads_list_search_field_default_text) + " " + ref.category_name + "...");

                            else if (category_group_name != null)
                                searchField.setHint(getString(R.string.ads_list_search_field_default_text) + " " + category_group_name + "...");


                        }
                    } else {
                        // No view
                        Dialog dialog = new AlertDialog.Builder(ACAdsList.this)
                                .setIcon(R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dialog_title_error)
                                .setMessage(R.string.dialog_alert_failure_message)
                                .setNegativeButton(R.string.dialog_button_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create();
                        dialog.show();
                    }
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();

                    // Both the static field and ref take the chosen group name, so the titles and
                    // setNavTitleHandler see it.
                    category_group_name = extras.getString("category_group_name");
                    ref.category_group_name = extras.getString("category_group_name");

                    if (background != null) {
                        if (!background.isAlive() && switcher != null) {

                            // resets array
                            if (acAdsArrayList != null && acAdsArrayList.size() > 0)
                                acAdsArrayList.clear();
                            // remove all items from ads_adapter
                            if (ads_adapter.getCount() > 0)
                                ads_adapter.removeAds();
                            // adds a footer/button
                            if (getListView().getFooterViewsCount() <= 0)
                                getListView().addFooterView(switcher);

                            // Same order as the region case: the list is cleared and the footer
                            // restored first, then the parameters are rebuilt, then
                            // getLatestNavigationTitle's footer click starts a download that waits
                            // for the rebuild.
                            createNewSearchParameters(ACAdsList.this, true);

                            // update the navigation titles
                            getLatestNavigationTitle();

                            // Set hint search text
                            if (ref.subcategory_name != null)
                                searchField.setHint(getString(R.string.ads_list_search_field_default_text) + " " + ref.subcategory_name + "...");

                            else if (ref.category_name != null)
                                searchField.setHint(getString(R.string.ads_list_search_field_default_text) + " " + ref.category_name + "...");

                            else if (category_group_name != null)
                                searchField.setHint(getString(R.string.ads_list_search_field_default_text) + " " + category_group_name + "...");
                        }
                    } else {
                        // No view
                        Dialog dialog = new AlertDialog.Builder(ACAdsList.this)
                                .setIcon(R.drawable.ic_dialog_alert)
                                .setTitle(R.string.dialog_title_error)
                                .setMessage(R.string.dialog_alert_failure_message)
                                .setNegativeButton(R.string.dialog_button_cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .create();
                        dialog.show();
                    }
                }
                break;
            // The returned position rebuilds that row's view and the adapter is told its data
            // changed, so the drawer list redraws.
            case 3:
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        int position = extras.getInt("position");
                        acSearchParametersAdapter.getView(position, null, null);
                        acSearchParametersAdapter.notifyDataSetChanged();
                    }
                }
            default:
                break;
        }
    }

    /**
     * Returning false keeps the system search from launching; the search key toggles the drawer in
     * onKeyUp.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * A new search runs only when a download thread exists and has finished; a click during a
     * download is ignored, and with no thread yet an error dialog is shown.
     */
    protected View.OnClickListener searchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (background != null) {
                if (!background.isAlive()) {

                    // Close Keyboard
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                    // Close drawer
                    drawer.animateClose();

                    // The search restarts from page 1, and the typed text, even when empty, is
                    // stored both in ref and as "query" in the parameter map before the rebuild
                    // reads it.
                    ref.ads_list_page = 1;
                    ref.search_string = searchField.getText().toString();

                    ACReferences.addHashMapValue("query", searchField.getText().toString(), ACReferences.ParameterType.LIST_PARAMETER_VALUES);

                    // Remove old data from array
                    if (acAdsArrayList != null && acAdsArrayList.size() > 0) {
                        acAdsArrayList.clear();
                    }

                    // Remove old ad from ads_adapter
                    if (ads_adapter != null && ads_adapter.getCount() > 0) {
                        ads_adapter.removeAds();
                    }
                    // Adds a footer

                    if (getListView().getFooterViewsCount() <= 0) {
                        // After the switcher is restored, the parameters are rebuilt with
                        // hardReset false, unlike the chooser results, and
                        // getLatestNavigationTitle's footer click starts the download.
                        getListView().addFooterView(switcher);
                    }

                    // Creates new search parameters
                    // Used for parameters in search field
                    createNewSearchParameters(ACAdsList.this, false);

                    // update current region
                    getLatestNavigationTitle();
                }
            } else {
                // No view
                Dialog dialog = new AlertDialog.Builder(ACAdsList.this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(R.string.dialog_alert_failure_message)
                        .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        }
    };

    /**
     * Opens the region chooser with request code 0, handled in onActivityResult, and sends a
     * tracking click named after the current category id.
     */
    private void openRegionSelector() {
        Intent regionIntent = new Intent(ACAdsList.this, ACRegionsList.class);
        startActivityForResult(regionIntent, 0);
        BLXITIUtil.xitiUtil(this).sendActionClick("category." + ref.category_id, "regions");
    }

    /**
     * Opens the category group chooser with request code 1, handled in onActivityResult, and sends
     * a tracking click named after the current category id.
     */
    private void openCategorySelector() {
        Intent categoryIntent = new Intent(ACAdsList.this, ACCategoryGroupsList.class);
        startActivityForResult(categoryIntent, 1);
        BLXITIUtil.xitiUtil(this).sendActionClick("category." + ref.category_id, "categories");
    }

    /**
     * The XML menu is inflated first; the extra items appear only for names listed in the
     * "listing.buttons" setting, and the settings item also needs a non-empty FB_APP_ID.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.layout.ads_list_menu, menu);

        final ArrayList<String> listing_buttons = BLEnvironment.get_settings_list("listing.buttons");

        if(listing_buttons.contains("choose_region"))
            menu.add(Menu.NONE, MENU_CHOOSE_REGION, Menu.NONE, getString(R.string.ads_list_menu_region_chooser)).setIcon(R.drawable.ic_menu_mylocation);

        if(listing_buttons.contains("choose_category"))
            menu.add(Menu.NONE, MENU_CHOOSE_CATEGORY, Menu.NONE, getString(R.string.ads_list_menu_category_chooser)).setIcon(R.drawable.ic_menu_archive);

        if (listing_buttons.contains("choose_settings") && !BLEnvironment.FB_APP_ID.isEmpty())
            menu.add(Menu.NONE, MENU_CHOOSE_SETTINGS, Menu.NONE, getString(R.string.ads_list_menu_choose_settings)).setIcon(R.drawable.ic_menu_preferences);

        if(listing_buttons.contains("save_search"))
            menu.add(Menu.NONE, MENU_SAVE_SEARCH, Menu.NONE, getString(R.string.ads_list_menu_save_watch)).setIcon(R.drawable.ic_menu_star);

        return true;
    }

    /**
     * Category, settings and region items open their screens. Saving a search builds an ad-watch
     * URL from a copy of the parameter map, sends it with ACRESTClient.methodGET and stores the
     * returned watch id. Unknown item ids return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_CHOOSE_CATEGORY:
                openCategorySelector();
                return true;
            case MENU_CHOOSE_SETTINGS:
                openOptionsActivity();
                return true;
            case MENU_CHOOSE_REGION:
                openRegionSelector();
                return true;
            case MENU_SAVE_SEARCH:
                JSONArray jArray = new JSONArray();
                HashMap<String, Object> hashMap = new HashMap<String, Object>(ACReferences.getHashMap(ACReferences.ParameterType.LIST_PARAMETER_VALUES));
                BLXITIUtil.xitiUtil(this).sendActionClick("category." + ref.category_id, "save_searches");

                // This writes into a copy of the parameter map, so the search itself keeps its group.
                if (hashMap.containsKey("subcategory"))
                    hashMap.put("category_group", hashMap.get("category"));

                Set<String> keySet = hashMap.keySet();
                Iterator<String> keyIterator = keySet.iterator();

                StringBuilder sb = new StringBuilder();

                String str,
                        url;

                // The URL starts with the ad-watch base plus "save?"; before each key an "&" is
                // added unless nothing follows "save?" yet, and branches that write nothing remove
                // that "&" again with deleteCharAt.
                url = BLEnvironment.API_ADWATCH_URL + "save?";
                sb.append(url);
                String urlSoFar = "";

                while (keyIterator.hasNext()) {
                    str = keyIterator.next();

                    if (urlTranslation != null) {
                        if (!sb.toString().equals(url))
                            sb.append("&");

                        // With a city, the region parameter carries region and city joined by an
                        // underscore, for example "11_3".
                        if (str.equals("region") && hashMap.get("city") != null) {
                            sb.append(urlTranslation.optString(str) + "=" + hashMap.get(str) + "_" + hashMap.get("city"));
                            continue;
                        } else if (str.equals("type")) {
                            if (!hashMap.containsKey("category_group")) {
                                if (hashMap.get("type").equals("a")) {
                                    sb.deleteCharAt(sb.length() - 1);
                                } else
                                    sb.append(urlTranslation.optString(str) + "=" + hashMap.get(str));
                            } else
                                sb.append(urlTranslation.optString(str) + "=" + hashMap.get(str));
                        } else if (urlTranslation.optString(str).length() > 0) {
                            // STRING
                            if (hashMap.get(str).getClass() == String.class) {
                                // Category keys and city share one rule: with both subcategory and
                                // category present the value is always written; with only category
                                // it is written unless "name=" is already in the URL; with only a
                                // group it is written unless the translated name appears anywhere
                                // in the URL; with none of the three the "&" is removed.
                                if (str.equals("category_group") || str.equals("category")
                                        || str.equals("subcategory") || str.equals("city")) {
                                    // The URL built so far is kept so the contains() checks below
                                    // can tell whether a category parameter ("name=") is already in it.
                                    urlSoFar = sb.toString();

                                    // City + subcatgory
                                    if (hashMap.get("subcategory") != null && hashMap.get("category") != null) {
                                        sb.append(urlTranslation.optString(str) + "=" + hashMap.get(str));
                                    }
                                    // Only subcategory
                                    else if (hashMap.get("category") != null) {
                                        if (!urlSoFar.contains(urlTranslation.optString(str) + "="))
                                            sb.append(urlTranslation.optString(str) + "=" + hashMap.get(str));
                                        else
                                            sb.deleteCharAt(sb.length() - 1);
                                    }
                                    // Only category_group
                                    else if (hashMap.get("category_group") != null) {
                                        if (!urlSoFar.contains(urlTranslation.optString(str)))
                                            sb.append(urlTranslation.optString(str) + "=" + hashMap.get(str));
                                        else {
                                            sb.deleteCharAt(sb.length() - 1);
                                        }
                                    }
                                    else
                                        sb.deleteCharAt(sb.length() - 1);
                                } else {
                                    // Other strings are URL-encoded as ISO-8859-1, so "ä" becomes
                                    // "%E4".
                                    try {
                                        sb.append(urlTranslation.optString(str) + "=" + URLEncoder.encode((String) hashMap.get(str), "ISO-8859-1"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // HashMap
                            } else if (hashMap.get(str).getClass() == HashMap.class) {
                                // A range gives the name plus "s" and the name plus "e", joined by
                                // "&" when both halves are present.
                                HashMap<String, String> range = (HashMap<String, String>) hashMap.get(str);
                                if (range.get("start") != null) {
                                    sb.append(urlTranslation.optString(str) + "s=" + range.get("start"));
                                }
                                if (range.get("start") != null && range.get("end") != null) {
                                    sb.append("&");
                                    sb.append(urlTranslation.optString(str) + "e=" + range.get("end"));
                                } else if (range.get("end") != null) {
                                    sb.append(urlTranslation.optString(str) + "e=" + range.get("end"));
                                }
                                // BOOLEAN
                            } else if (hashMap.get(str).getClass() == Boolean.class) {
                                // Only commercialAds ("a" or "p") and sortByPrice ("1" or "0")
                                // produce output here.
                                Boolean valueIsSet = (Boolean) hashMap.get(str);

                                if (valueIsSet) {
                                    if (str.equals("commercialAds"))
                                        sb.append(urlTranslation.optString(str) + "=a");
                                    else if (str.equals("sortByPrice"))
                                        sb.append(urlTranslation.optString(str) + "=1");
                                } else {
                                    if (str.equals("commercialAds"))
                                        sb.append(urlTranslation.optString(str) + "=p");
                                    else if (str.equals("sortByPrice"))
                                        sb.append(urlTranslation.optString(str) + "=0");
                                }
                            }
                        } else {
                            // STRING
                            if (hashMap.get(str).getClass() == String.class) {

                                // Keys without a translation use their raw names; city is skipped
                                // entirely.
                                if (str.equals("city"))
                                    continue;

                                else if (str.equals("category_group") || str.equals("category")
                                        || str.equals("subcategory")) {
                                    // for checking if subcategory already has been added to the url
                                    urlSoFar = sb.toString();

                                    // City + subcategory
                                    if (hashMap.get("subcategory") != null && hashMap.get("category") != null) {
                                        sb.append(str + "=" + hashMap.get(str));
                                    }
                                    // Only subcategory
                                    else if (hashMap.get("category") != null) {
                                        // The same presence rules as the translated branch apply,
                                        // with the raw key name used both for the test and in the
                                        // output.
                                        if (!urlSoFar.contains(str))
                                            sb.append(str + "=" + hashMap.get(str));
                                        else
                                            // if category_group already has
                                            // been added
                                            // delete & at end of url
                                            sb.deleteCharAt(sb.length() - 1);
                                    }
                                    // Only category_group
                                    else if (hashMap.get("category_group") != null) {
                                        if (!urlSoFar.contains(str))
                                            sb.append(str + "=" + hashMap.get(str));
                                        else
                                            sb.deleteCharAt(sb.length() - 1);
                                    }
                                    else
                                        sb.deleteCharAt(sb.length() - 1);
                                } else {
                                    try {
                                        sb.append(str + "=" + URLEncoder.encode((String) hashMap.get(str), "ISO-8859-1"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // HASHMAP
                            } else if (hashMap.get(str).getClass() == HashMap.class) {
                                HashMap<String, String> range = (HashMap<String, String>) hashMap.get(str);
                                if (range.get("start") != null) {
                                    sb.append(str + "s=" + range.get("start"));
                                }
                                if (range.get("start") != null && range.get("end") != null) {
                                    sb.append("&");
                                    sb.append(str + "e=" + range.get("end"));
                                } else if (range.get("end") != null) {
                                    sb.append(str + "e=" + range.get("end"));
                                }
                                // BOOLEAN
                            } else if (hashMap.get(str).getClass() == Boolean.class) {
                                Boolean valueIsSet = (Boolean) hashMap.get(str);

                                if (valueIsSet) {
                                    if (str.equals("commercialAds"))
                                        sb.append(str + "=a");
                                    else if (str.equals("sortByPrice"))
                                        sb.append(str + "=1");
                                } else {
                                    if (str.equals("commercialAds"))
                                        sb.append(str + "=p");
                                    else if (str.equals("sortByPrice"))
                                        sb.append(str + "=0");
                                }
                            }
                        }
                    }
                }

                // Unique ID
                SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                // With a stored id it is appended as watch_unique_id; without one the request goes
                // out without it and the id in the reply is stored for later saves.
                watch_unique_id = settings.getString("watch_unique_id", "");
                SharedPreferences.Editor editor = settings.edit();

                if (!watch_unique_id.equals("")) {
                    sb.append("&watch_unique_id=" + watch_unique_id);

                    jArray = ACRESTClient.methodGET(sb.toString());

                    if (jArray != null) {
                        // A non-empty watch_unique_id in the first reply object counts as success
                        // and is stored; otherwise an errors object picks the toast, with two
                        // known error codes getting their own messages.
                        try {
                            // SUCCESS
                            if (!jArray.getJSONObject(0).optString("watch_unique_id").equals("")) {
                                editor.putString("watch_unique_id", jArray.getJSONObject(0).getString("watch_unique_id"));
                                // Commit the edits!
                                editor.commit();
                                Toast.makeText(ACAdsList.this, R.string.ads_list_toast_ad_watch_saved, Toast.LENGTH_SHORT).show();
                                // FAILED
                            } else if (jArray.getJSONObject(0).optJSONObject("errors") != null) {
                                if (jArray.getJSONObject(0).getJSONObject("errors").optString("error") != null) {
                                    // ALREADY EXISTS IN WATCH
                                    if (jArray.getJSONObject(0).getJSONObject("errors").optString("error").equals("ERROR_WATCH_QUERY_EXISTS"))
                                        Toast.makeText(ACAdsList.this, R.string.ads_list_toast_ad_watch_already_saved, Toast.LENGTH_SHORT).show();
                                    else if (jArray.getJSONObject(0).getJSONObject("errors").optString("error").equals("ERROR_MAX_WATCH_QUERIES_REACHED"))
                                        Toast.makeText(ACAdsList.this, R.string.ads_list_toast_ad_watch_too_many_ad_watches, Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(ACAdsList.this, R.string.ads_list_toast_ad_watch_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    jArray = ACRESTClient.methodGET(sb.toString());

                    // Without a stored id, any non-empty reply counts as success; a first object
                    // lacking watch_unique_id throws JSONException, which is only printed.
                    if (jArray != null && jArray.length() > 0) {
                        try {
                            editor.putString("watch_unique_id", jArray.getJSONObject(0).getString("watch_unique_id"));
                            editor.commit();
                            Toast.makeText(ACAdsList.this, R.string.ads_list_toast_ad_watch_saved, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
        }

        return false;
    }

    private void openOptionsActivity() {
        Intent i = new Intent(this, ACSettingsActivity.class);
        startActivity(i);
    }

    /**
     * Picks the best enabled provider for medium accuracy and low power with cost allowed, returns
     * its last known location, possibly null, and registers this activity for updates with no
     * minimum time or distance. provider stays set so onStop and getLatestNavigationTitle can
     * remove the updates.
     */
    public Location checkGps() {
        Location locationRes = null;
        // get location service
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Criteria api, used to determinate current locations provider

        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        provider = locationManager.getBestProvider(criteria, true);

        if (provider != null) {
            locationRes = locationManager.getLastKnownLocation(provider);
            // Location listener, Listens location changes.
            locationManager.requestLocationUpdates(provider, 0, 0, this);
        }

        return locationRes;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix only stops further updates; the location itself is not stored.
        if (provider != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Opens or closes the drawer depending on its state and sends a "search_filter" tracking
     * click.
     */
    protected View.OnClickListener titleSearchButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (drawer.isOpened()) {
                drawer.animateClose();
            } else {
                drawer.animateOpen();
            }
            BLXITIUtil.xitiUtil(ACAdsList.this).sendActionClick("category." + ref.category_id, "search_filter");
        }
    };

    protected View.OnClickListener titleMenuButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Try open option menu
            // A synthetic MENU key-up opens the options panel from the title button.
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
            getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, keyEvent);
            BLXITIUtil.xitiUtil(ACAdsList.this).sendActionClick("category." + ref.category_id, "search_menu");
        }
    };

    // Marks the first ENTER/DPAD_CENTER press on the list while no ad download is running
    protected View.OnKeyListener listViewOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Returns false in every case, so the list still handles the key normally; the counter
            // moves from 0 to 1 once and never further.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (background != null && !background.isAlive()) {
                    if (footerCheck == 0) {
                        footerCheck++;
                    }
                }
            }
            return false;
        }
    };

    /**
     * 0 until the first Enter or centre press with no download running, then 1.
     */
    int footerCheck = 0;
    // Drawer events
    protected SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
        @Override
        public void onDrawerOpened() {
            getListView().setEnabled(false);
            getListView().setItemsCanFocus(false);
            getListView().setClickable(false);
            getListView().setFocusable(false);
            getListView().setItemsCanFocus(false);
        }

    };

    /**
     * Closing the drawer restores clicks, focus and item focus on the list.
     */
    protected SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
        @Override
        public void onDrawerClosed() {
            getListView().setItemsCanFocus(true);
            getListView().setFocusable(true);
            getListView().setClickable(true);
            getListView().setItemsCanFocus(true);
            getListView().setEnabled(true);
        }

    };

    /**
     * Tracking helper created in onCreate; the footer listener and onResume use it to send ad-list
     * messages.
     */
    ACTNSSIFOHelper acTNSSIFOHelper;
    /**
     * Connection obtained in onCreate; the downloads call ACSelvevikConnection's static methods
     * directly.
     */
    ACSelvevikConnection acSelvevikConnection;
}
