/*
 * Builds the app's tabbed home screen, where each tab hosts an activity started from its own
 * Intent. The insert-ad and search tabs are always added. The favorites and more tabs are added
 * only when the "main.tabs" settings list names them. Once all tabs exist, every tab indicator
 * gets the same background, padding, bottom-strip and title styling, and the search tab is
 * selected. The TabHost is kept in a public static field so other activities, such as ACMore, can
 * switch tabs.
 */
package se.bradavo.Selvevik.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;

import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SCMV.R;

public class ACMain extends TabActivity {
	JSONArray jsonArray = new JSONArray();
	/**
	 * Assigned in onCreate, so it is null until this activity has been created.
	 */
	public static TabHost tabHost;
	Button searchButton;
	private Field mBottomLeftStrip;
	private Field mBottomRightStrip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		tabHost = getTabHost();

		Intent acAds = new Intent(this, ACAdsList.class);
		Intent acAdWatch = new Intent(this, ACAdWatch.class);
		Intent acInsertAd = new Intent(this, ACInsertAd.class);
		// The parameter type travels as the enum's name string, not as the enum value.
		acInsertAd.putExtra("parameterType", ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES.name());
		Intent acMore = new Intent(this, ACMore.class);

		tabHost.setup();

		// ##### Initialize tabs #####

		// Tab 1 (Insert Ad)
		TabHost.TabSpec spec = tabHost
		/* 1 */.newTabSpec("insert_ad")
		/* 2 */.setIndicator(getString(R.string.main_tab_insert_ad),
					getResources().getDrawable(R.drawable.new_tab_insert_ad_icon))
		/* 3 */.setContent(acInsertAd);
		tabHost.addTab(spec);
		// Tab 2 (Search)
		spec = tabHost.newTabSpec("search")
		/* 1 */.setIndicator(getString(R.string.main_tab_ads), getResources()
		/* 2 */.getDrawable(R.drawable.new_tab_search_icon))
		/* 3 */.setContent(acAds);
		tabHost.addTab(spec);

		// If the list is empty or names neither tab, only the insert-ad and search tabs exist.
		ArrayList<String> main_tabs = BLEnvironment.get_settings_list("main.tabs");
		if (main_tabs.size() > 0) {
			if (main_tabs.contains("favorites")) {
				// Tab 3 (Ad Watches)
				spec = tabHost
				/* 1 */.newTabSpec("favorites")
				/* 2 */.setIndicator(getString(R.string.main_tab_ad_watch),
							getResources().getDrawable(R.drawable.new_tab_ad_watches_icon))
				/* 3 */.setContent(acAdWatch);
				tabHost.addTab(spec);
			}

			if (main_tabs.contains("more")) {
				// Tab 4 (More)
				spec = tabHost
				/* 1 */.newTabSpec("more")
				/* 2 */.setIndicator(getString(R.string.main_tab_more),
							getResources().getDrawable(R.drawable.new_tab_more_icon2))
				/* 3 */.setContent(acMore);
				tabHost.addTab(spec);
			}
		}

		// Loops over as many indicators as were actually added, which is two to four.
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			View v = getTabWidget().getChildAt(i);
			v.setBackgroundDrawable(getResources().getDrawable(R.xml.tabs_bg_selector));
			getTabWidget().getChildAt(i).setPadding(5, 10, 5, 5);

			// Has to be this way to make under boarders changeable (for tab selected).
			try {
				// Reaches into private TabWidget fields and replaces both bottom-strip drawables
				// with trans_bg2.
				mBottomLeftStrip = getTabWidget().getClass().getDeclaredField("mBottomLeftStrip");
				mBottomRightStrip = getTabWidget().getClass().getDeclaredField("mBottomRightStrip");
				if (!mBottomLeftStrip.isAccessible()) {
					mBottomLeftStrip.setAccessible(true);
				}
				if (!mBottomRightStrip.isAccessible()) {
					mBottomRightStrip.setAccessible(true);
				}
				mBottomLeftStrip.set(this.getTabWidget(), getResources().getDrawable(R.drawable.trans_bg2));
				mBottomRightStrip.set(this.getTabWidget(), getResources().getDrawable(R.drawable.trans_bg2));
			} catch (NoSuchFieldException e) {
				   // Runs when those fields are absent: setStripEnabled(false) is looked up
				   // reflectively and called to turn the strip off instead. Any failure there is
				   // only printed.
				   Method setStripEnabled;
				   try {
				    setStripEnabled = getTabWidget().getClass().getDeclaredMethod( 
				      "setStripEnabled", boolean.class );
				    setStripEnabled.invoke(this.getTabWidget(), false);
				   } catch (Exception e1) {
				    e1.printStackTrace();
				   }
			} catch (Exception e) {
				e.printStackTrace();
			}

			final TextView tv = (TextView) v.findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColorStateList(R.xml.tabs_text_color_selector));
 			tv.setTextSize(12);
 			
		}
		// Index 1 is the search tab, because insert-ad was added first at index 0.
		getTabHost().setCurrentTab(1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Does not call super, so Activity's default key handling is skipped, and every key is
		// reported as unhandled.
		return false;
	}

}
