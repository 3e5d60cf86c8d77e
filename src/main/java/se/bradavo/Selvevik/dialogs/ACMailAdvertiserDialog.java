package se.bradavo.Selvevik.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import se.bradavo.Selvevik.application.SelvevikApplication;
import se.bradavo.SelvevikCore.connetion.ACRESTClientAuth;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

/**
 * Activity shown as a dialog that posts a reply to an advertiser, using the "list_id" and
 * "categoryId" intent extras.
 */
public class ACMailAdvertiserDialog extends Activity {

	int listId;
	String checked;
	//for handling the progress dialog
	ProgressDialog progressDialog;

	static final public String PREFS_NAME = "selvevik";
	JSONArray jsonArray;
	// This is the object for handling the responses from POST method
	JSONObject jsonResponse;
	SharedPreferences settings;
	Thread background;

	Bundle bundle;

	// The activity recreated in place of this one (e.g. on rotation) while the mail was being sent.
	ACMailAdvertiserDialog successor;

	// Statistics reporting to TNS SIFO
	ACTNSSIFOHelper acTNSSIFOHelper;

	//set up a Handler for receiving messages
	Handler handler = new Handler() {
		// The handler is created with the activity on the main thread, so this runs there and may
		// touch views. It runs once per send.
		public void handleMessage(Message msg) {

			// This activity's window is gone after a rotation: the one that replaced it shows the result.
			if(successor != null) {
				successor.jsonResponse = jsonResponse;
				successor.handler.handleMessage(msg);
				return;
			}

			if(progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			// This is where we update the UI after the background thread has finished its job
			if(jsonResponse != null)
			{
				// A null response leaves the form unchanged with no message. A missing status
				// gives "" here and is treated as a failure.
				String status = jsonResponse.optString("status");

				// Both "OK" and "TRANS_OK" count as success.
				if(status.equals("OK") || status.equals("TRANS_OK")) {


					// Report the sent mail to TNS SIFO
					if(bundle.getString("categoryId") != null && !bundle.getString("categoryId").equals("")) {
						// Reports only when categoryId is a non-empty string.
						acTNSSIFOHelper.sendMailSentMessageForAd(bundle.getString("categoryId"));
					}

					//Produce output data
					BLXITIUtil.xitiUtil(ACMailAdvertiserDialog.this).sendActionClick("others","mail_advertiser");
					
					//Google analytics
					SelvevikApplication.sendGAEvent("Contact advertiser", "Ad reply");

					//Facebook analytics
					if (!BLEnvironment.FB_APP_ID.isEmpty()) {
						// The Facebook event is logged only when an app id is configured.
						AppEventsLogger logger = AppEventsLogger.newLogger(ACMailAdvertiserDialog.this, BLEnvironment.FB_APP_ID);
						logger.logEvent("Ad reply");
					}

					// Shows message in Toast after successful email sent
					Toast.makeText(ACMailAdvertiserDialog.this, R.string.mail_advertiser_dialog_toast_hint, Toast.LENGTH_LONG).show();

					//store the user data in the shared preferences
					SharedPreferences.Editor editor = settings.edit();
					// These values prefill the form the next time it opens. "user_name" is the
					// same key the tip-a-friend dialog reads and writes in the "selvevik"
					// preferences.
					editor.putString("user_name", name.getText().toString() );
					editor.putString("user_email", email.getText().toString() );
					editor.putString("user_phone_number", phoneNumber.getText().toString() );
					editor.commit();

					//If email is sent successfully, close the dialog
					finish();

				} else {


					// The request failed, show the validation errors returned for each field
					TextView err_name = (TextView) findViewById(R.id.mail_advertiser_dialog_your_name_error);

					TextView err_email = (TextView) findViewById(R.id.mail_advertiser_dialog_your_email_error);

					TextView err_phone = (TextView) findViewById(R.id.mail_advertiser_dialog_your_phone_error);

					TextView err_body = (TextView) findViewById(R.id.mail_advertiser_dialog_message_error);

					// Each error label is either filled with the server text or hidden, so errors
					// from an earlier attempt disappear.
					if(jsonResponse.has("err_name")) {
						err_name.setText(jsonResponse.optString("err_name"));
						err_name.setVisibility(View.VISIBLE);
					} else {
						err_name.setVisibility(View.GONE);
					}

					if(jsonResponse.has("err_email")) {
						err_email.setText(jsonResponse.optString("err_email"));
						err_email.setVisibility(View.VISIBLE);
					} else {
						err_email.setVisibility(View.GONE);
					}

					if(jsonResponse.has("err_phone")) {
						err_phone.setText(jsonResponse.optString("err_phone"));
						err_phone.setVisibility(View.VISIBLE);
					} else {
						err_phone.setVisibility(View.GONE);
					}

					if(jsonResponse.has("err_adreply_body")) {
						err_body.setText(jsonResponse.optString("err_adreply_body"));
						err_body.setVisibility(View.VISIBLE);
					} else {
						err_body.setVisibility(View.GONE);
					}

				}

			}

		}

	};

	EditText name;
	EditText email;

	EditText phoneNumber;

	CheckBox sendCopyToMe;
	EditText message;

	protected View.OnClickListener sendListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			jsonResponse = null;
			// The non-cancelable spinner covers the form until the handler dismisses it, so only
			// one send runs at a time.
			showProgressDialog(getString(R.string.mail_advertiser_dialog_progress_message));


			background = new Thread(new Runnable() {
				public void run() {

					// "cc" is sent as "1" to request a copy for the sender, and "0" otherwise.
					if(sendCopyToMe.isChecked()) {
						checked = "1";
					}
					else {
						checked = "0";
					}


					// use POST method to send the reply to the advertiser
					ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(getApplicationContext());
					acRESTClientAuth.setMethod("POST");
					acRESTClientAuth.setResource("sendmail");

					HashMap<String, Object> postParameters = new HashMap<String, Object>();
					postParameters.put("adreply_body", message.getText().toString());
					postParameters.put("email", email.getText().toString());
					postParameters.put("phone", phoneNumber.getText().toString());
					// listId stays 0 when the intent has no "list_id".
					postParameters.put("id", listId);
					postParameters.put("name", name.getText().toString());
					postParameters.put("cc", checked);
					acRESTClientAuth.setPostParameters(postParameters);

					HashMap<String, String> sendmailAdHeaders = new HashMap<String,String>();
					// Parameters are sent form-encoded.
					sendmailAdHeaders.put("Content-Type", "application/x-www-form-urlencoded");
					acRESTClientAuth.setHeaders(sendmailAdHeaders);

					jsonResponse = acRESTClientAuth.makeSynchronousRESTCallWithError();

					// The response is passed in the jsonResponse field, not in the message. The
					// message only wakes the main-thread handler.
					handler.sendMessage(handler.obtainMessage());
				}
			});

			background.start();
		}
	};

	protected View.OnClickListener cancelListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must run before setContentView, or Android rejects the window feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_advertiser_dialog);

		acTNSSIFOHelper = ACTNSSIFOHelper.getACTNSSIFOHelper();

		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// read the intent and extract the bundle
		Intent intent = getIntent();
		bundle = intent.getExtras();

		if(bundle != null && bundle.containsKey("list_id")) {

			listId = bundle.getInt("list_id");

		}

		// get the UI components
		//for your name
		name = (EditText) findViewById(R.id.mail_advertiser_dialog_your_name_text);
		// Empty until a first successful send stores the user's details.
		name.setText(settings.getString("user_name", ""));
		// for email
		email = (EditText) findViewById(R.id.mail_advertiser_dialog_your_email_text);
		email.setText(settings.getString("user_email", ""));

		// for phone number
		phoneNumber =  (EditText) findViewById(R.id.mail_advertiser_dialog_your_phone_number_text);
		phoneNumber.setText(settings.getString("user_phone_number", ""));

		// for checkbox to send the user a copy
		sendCopyToMe = (CheckBox) findViewById(R.id.mail_advertiser_dialog_send_copy_to_me_checkbox);
		// for the message
		message = (EditText) findViewById(R.id.mail_advertiser_dialog_message_text);

		// find and set up the buttons.
		Button send=(Button)findViewById(R.id.mail_advertiser_dialog_send_button);
		send.setOnClickListener(sendListener);

		Button cancel=(Button)findViewById(R.id.mail_advertiser_dialog_cancel_button);
		cancel.setOnClickListener(cancelListener);

		// A mail still being sent by the activity this one replaces is waited for here.
		ACMailAdvertiserDialog previous = (ACMailAdvertiserDialog) getLastNonConfigurationInstance();
		if(previous != null) {
			previous.successor = this;
			showProgressDialog(getString(R.string.mail_advertiser_dialog_progress_message));
		}
	}

	/** While a mail is being sent, this activity is handed to the one recreated in its place. */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return progressDialog != null && progressDialog.isShowing() ? this : null;
	}

	private void showProgressDialog(String message){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

}
