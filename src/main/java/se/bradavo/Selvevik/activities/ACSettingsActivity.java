/*
 * Lets the user turn on or off the Facebook SDK's limit on event and data usage with one toggle.
 * The state lives in a private SharedPreferences file that uses the same name as its key. onCreate
 * reads it to set the label and the toggle, and onToggleClicked pushes the new state to the SDK,
 * updates the label and saves it.
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Settings;

import se.bradavo.SCMV.R;

public class ACSettingsActivity extends Activity {
	private ToggleButton tg;
	private TextView tv;
	private SharedPreferences settings;
	private static String FB_OPT_OUT = "fb_opt_out";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_settings);
        tg = (ToggleButton)findViewById(R.id.toggle_fb);
        tv = (TextView)findViewById(R.id.fb_settings_tview);
        settings = getSharedPreferences(FB_OPT_OUT, MODE_PRIVATE);
        // With no stored value the default is true, so the screen first shows the "on" state.
        boolean fbOptOutIsOff = settings.getBoolean(FB_OPT_OUT, true);
        if (fbOptOutIsOff){
        	tv.setText(getString(R.string.fb_settings_text_is_on));
        } else {
        	tv.setText(getString(R.string.fb_settings_text_is_off));
        }
        tg.setChecked(fbOptOutIsOff);
    }
    
    public void onToggleClicked(View view) {
    	boolean isOn = ((ToggleButton) view).isChecked();
    	SharedPreferences.Editor editor = settings.edit();
    	// Checked means usage is not limited, so the SDK gets the opposite of isOn.
    	if (isOn){
    		// Do not limit event and data usage
        	Settings.setLimitEventAndDataUsage(this, false);
        	tv.setText(getString(R.string.fb_settings_text_is_on));
    	} else {
    		Settings.setLimitEventAndDataUsage(this, true);
    		tv.setText(getString(R.string.fb_settings_text_is_off));
    	}
    	// The stored flag is isOn, so true means Facebook usage is not limited.
    	editor.putBoolean(FB_OPT_OUT, isOn);
    	// commit writes synchronously, so the value is saved before the method returns.
    	editor.commit();
    }
}
