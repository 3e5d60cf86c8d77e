/*
 * The last step of inserting an ad. It asks for a password entered twice, unless the "has_account"
 * extra is true, and then sends the collected INSERT_AD_PARAMETER_VALUES with the "insert_ad"
 * action to API_URL2. The confirm button is created in code and added to the confirm frame. A
 * non-null response shows a dialog whose OK button returns RESULT_OK and finishes the screen, and
 * it also sends the screen-view and conversion events. With a null response nothing visible
 * happens.
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;

import org.json.JSONObject;

import se.bradavo.Selvevik.application.SelvevikApplication;
import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

public class ACInsertAdConfirmationView extends Activity {

	private static String apiUrl;

	Button add_ad_button;

	/**
	 * Read once from the "has_account" extra. It decides both the layout and whether passwords are
	 * checked and sent.
	 */
	private boolean hasAccount;

	Thread background;

	EditText password;  
	EditText repeat_password;

	ACTNSSIFOHelper acTNSSIFOHelper;

	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A window feature has to be requested before any content is set, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.insert_ad_confirmation_view);
		context = this;

		apiUrl = BLEnvironment.API_URL2;

		acTNSSIFOHelper = ACTNSSIFOHelper.getACTNSSIFOHelper();

		password = (EditText) findViewById(R.id.insert_ad_confirmation_view_password_text);
		repeat_password = (EditText) findViewById(R.id.insert_ad_confirmation_view_repeat_password_text);
		hasAccount = getIntent().getBooleanExtra("has_account", false);

		// Account holders need no password, so the password frame and its title are removed from
		// their parents and the information text is changed.
		if (hasAccount) {
			View v = findViewById(R.id.insert_ad_confirmation_view_password_frame); 
			((ViewManager) v.getParent()).removeView(v);
			v = findViewById(R.id.insert_ad_confirmation_view_password_title); 
			((ViewManager) v.getParent()).removeView(v);
			TextView tv = (TextView) findViewById(R.id.insert_ad_confirmation_view_password_information);
			tv.setText(R.string.insert_ad_confirmation_view_account_information);
		}

		LinearLayout confirm_frame = (LinearLayout) findViewById(R.id.insert_ad_confirmation_view_confirm_frame);
		Button paymentButton = new Button(this);
		paymentButton.setText(R.string.insert_ad_confirmation_view_verify);

		paymentButton.setBackgroundResource(R.drawable.btn_green_gradient);
		paymentButton.setTextColor(getResources().getColor(R.color.btn_green_gradient_text));
		paymentButton.setTypeface(null, Typeface.BOLD);
		paymentButton.setOnClickListener(addAdButtonListener);
		confirm_frame.addView(paymentButton);

		TextView confirmation_info = (TextView) findViewById(R.id.insert_ad_confirmation_view_information);

		confirmation_info.setText(getString(R.string.insert_ad_confirmation_view_information,BLEnvironment.SITE_NAME));


		xitiTag("insert_ad.password");
		SelvevikApplication.sendGAScreenView("AI password");
	}

	protected View.OnClickListener addAdButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			// Without an account, the two fields must match and each must be longer than 4
			// characters. "abcd" is refused and "abcde" entered twice is accepted. With an
			// account, no check runs.
			if (!hasAccount && (!password.getText().toString().equals(repeat_password.getText().toString())
					|| password.getText().toString().length() <= 4 || repeat_password.getText().toString().length() <= 4)) {

				Dialog wrongPasswordDialog = new AlertDialog.Builder(ACInsertAdConfirmationView.this)
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(R.string.insert_ad_confirmation_view_alert_dialog_wrong_password)
				.setMessage(R.string.insert_ad_confirmation_view_alert_dialog_message)
				.setNegativeButton(R.string.insert_ad_confirmation_view_alert_dialog_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				}).create();
				wrongPasswordDialog.show();

			} else {

				if (!hasAccount) {
					// Only new users put "passwd" and "passwd_ver" into the shared insert-ad map
					// that the request below sends.
					ACReferences.getHashMap(ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES).put("passwd", password.getText().toString());
					ACReferences.getHashMap(ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES).put("passwd_ver", repeat_password.getText().toString());
				}

				// Called directly from the click handler, and its returned JSON decides at once
				// whether the success dialog appears.
				JSONObject jsonResponse = ACSelvevikConnection.newAdCallWithAction(apiUrl, "insert_ad",
						ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES);

				if (jsonResponse != null) { 
					Dialog dialog = new AlertDialog.Builder(ACInsertAdConfirmationView.this)
					.setIcon(R.drawable.ic_dialog_menu_generic)
					.setTitle(R.string.insert_ad_confirmation_view_dialog_title)
					.setMessage(ACInsertAdConfirmationView.this.getString(R.string.insert_ad_confirmation_view_dialog_message,BLEnvironment.SITE_NAME))
					.setNegativeButton(R.string.insert_ad_confirmation_view_dialog_ok_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

							// The result intent only carries RESULT_OK back; no extras are added.
							Intent intent = new Intent(ACInsertAdConfirmationView.this, ACInsertAd.class);

							setResult(RESULT_OK, intent);
							finish();

						}
					}).create(); 

					dialog.show();
					// These events are sent only on a non-null response, so they count finished
					// inserts and not attempts.
					acTNSSIFOHelper.sendInsertAdFinishedMessageForContext(ACReferences.ParameterType.INSERT_AD_PARAMETER_VALUES);
	    			xitiTag("insert_ad.confirm");
	    			SelvevikApplication.sendGAScreenView("AI confirm");
	    			SelvevikApplication.sendGAEvent("Conversion", "Ad insert");
	    			
	        		// The app-events logger is created only when an app id is configured.
	        		if (!BLEnvironment.FB_APP_ID.isEmpty())
	        			AppEventsLogger.newLogger(ACInsertAdConfirmationView.this, BLEnvironment.FB_APP_ID ).logEvent("AI confirm");

				}
			}

		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from other screens are only logged here.
		Log.d("selvevik", "request code: " + requestCode + "\nresult code: " + resultCode);
	}

	/**
	 * Sends one page tag with page type "others" and the configured language, filed under the
	 * "insert_ad" section with the given page name.
	 */
	@SuppressWarnings("deprecation")
	private void xitiTag(String page_name) {
		
		String page_type = "others";

		BLXITIUtil.xitiUtil(this).setPageType(page_type);
		BLXITIUtil.xitiUtil(this).setLanguage(BLEnvironment.LANG);
		BLXITIUtil.xitiUtil(this).sendTag("insert_ad", page_name);
	}
}
