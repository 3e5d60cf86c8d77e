package se.bradavo.Selvevik.application;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import se.bradavo.SelvevikCore.connetion.BLEnvironment;

public class SelvevikApplication extends Application {
	
	private static Tracker googleAnalyticsTracker;
	
	@Override
	public void onCreate() {
        super.onCreate();
        // Builds the tracker at startup, so the static send methods below find it set.
        initGoogleAnalyticsTracker();
	}
	
	/*
	 * Obtains client tracker for a Google Analytics property
	 * Used for any logging that needs to be done throughout the application 
	 */
	public synchronized void initGoogleAnalyticsTracker() {
		// Only the first call creates a tracker; later calls keep it. The method is synchronized
		// so two callers cannot both create one.
		if (googleAnalyticsTracker == null) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	        //Load the property id
	        if(BLEnvironment.getProperties()==null)
	        {
	        	// Loads the properties only when none are loaded yet, before the property id is
	        	// read below.
	        	BLEnvironment.loadProperties(getApplicationContext());
	        }
	        googleAnalyticsTracker = analytics.newTracker(BLEnvironment.GA_PROPERTY_ID);
		}        
	}
	
	
	/*
	 * Use this method to record a screen view
	 * The screen name is set on the tracker before the hit is sent
	 */
	public static void sendGAScreenView(String screenName) {
		
		// The screen name stays on the shared tracker, so later hits carry it until another screen
		// view replaces it.
		googleAnalyticsTracker.setScreenName(screenName);	
		googleAnalyticsTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	
	/*
	 * Use this method to record a specific event in an activity
	 * In general when the user presses buttons somewhere on the activity
	 */
	public static void sendGAEvent(String category, String action) {
		
		googleAnalyticsTracker.send(new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(action)
		.build());
	}

}
