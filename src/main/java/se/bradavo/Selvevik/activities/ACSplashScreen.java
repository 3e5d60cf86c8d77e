/*
 * Shows a splash layout for about two seconds, then opens ACMain and finishes. Before that it
 * loads the properties if needed, starts a regions request early, sets up BugSense, and sends XiTi
 * and Google Analytics screen tags. Facebook app activation follows onResume and onPause, and only
 * runs when a Facebook app id is configured.
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.AppEventsLogger;

import java.io.IOException;
import java.io.InputStream;

import se.bradavo.Selvevik.application.SelvevikApplication;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

public class ACSplashScreen extends Activity {
	// Set Splash screen Visible Time:
	protected boolean _active = true;
	/**
	 * Time to wait in milliseconds; the thread counts it down in steps of 100 ms.
	 */
	protected int _splashTime = 2000; // == 2 seconds!

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	
		// Passed to BugSense setup as its analytics flag.
		Boolean SEND_ANALYTICS = false;
		
		/* Load properties. */
		if (BLEnvironment.getProperties() == null)
    		BLEnvironment.loadProperties(getApplicationContext());

		/*-- request regions early. --*/
		ACSelvevikConnection.fetchRegions(this, new Handler());

		/* Setup BugSense.*/
		BugSenseHandler.setup(this, BLEnvironment.get_settings("bugsense_key"), SEND_ANALYTICS);
		
		/* Show the splash-screen. */
		setContentView(R.layout.splash_screen);
		
		/*-- TagPage xitiUtil startup. --*/
	    BLXITIUtil.xitiUtil(this).setPageType("others");
	    BLXITIUtil.xitiUtil(this).setLanguage(BLEnvironment.LANG);
	    BLXITIUtil.xitiUtil(this).sendTag("others", "others.splashscreen");
	    
		/*-- Google Analytics Tracker Object. --*/
	    SelvevikApplication.sendGAScreenView("Splash screen");

		/* Thread for displaying the SplashScreen. */
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// With 2000 ms the loop sleeps 20 times, and waited ends at exactly 2000.
					while (waited < _splashTime) {
						sleep(100);
						waited += 100;
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Runs in finally, so ACMain is started even if the sleep is interrupted.
					Intent intent = new Intent(ACSplashScreen.this, ACMain.class);
					startActivity(intent);
					finish();
				}
			}
		};
		splashTread.start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		/*- Facebook Analytics activations. -*/
		if(!BLEnvironment.FB_APP_ID.isEmpty()) {
			AppEventsLogger.activateApp(this, BLEnvironment.FB_APP_ID);
			AppEventsLogger.activateApp(this, BLEnvironment.FB_APP_ID);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		/*- Facebook Analytics de-activations. -*/
		if(!BLEnvironment.FB_APP_ID.isEmpty()) {
			AppEventsLogger.deactivateApp(this, BLEnvironment.FB_APP_ID);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			/* Remember that the user touched the screen
			 * before the time-out period.
			 */
			_active = false;
		}
		// Returning true consumes every touch event on the splash screen.
		return true;
	}
	
	@SuppressWarnings("unused")
	private byte[] getImageByteArray(){
		InputStream imageStream = null;
		byte[] buffer1 = new byte[16];
		
		try {
			// Reads up to 16 bytes that follow the first 53 bytes of the raw resource; if any
			// exception occurs, the buffer is returned as it was allocated.
			imageStream = getResources().openRawResource(R.drawable.icon_selvevik);
			imageStream.skip(53);
			imageStream.read(buffer1);
		} catch (Resources.NotFoundException nfe) {
			nfe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return buffer1;
	}
}
