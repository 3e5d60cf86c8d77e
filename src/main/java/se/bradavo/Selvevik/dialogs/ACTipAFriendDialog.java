package se.bradavo.Selvevik.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import se.bradavo.SelvevikCore.connetion.ACRESTClientAuth;
import se.bradavo.SelvevikCore.sifo.ACTNSSIFOHelper;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

/**
 * Activity shown as a dialog that sends a tip about an ad to a friend's email, using the "ad_id"
 * and "categoryId" intent extras.
 */
public class ACTipAFriendDialog extends Activity {
	//for handling the progress dialog
	ProgressDialog progressDialog;

	static final public String PREFS_NAME = "selvevik";
	// This is the object for handling the responses from POST method
	JSONObject jsonResponse;
	SharedPreferences settings;
	Thread background;

	Bundle bundle;

	// The activity recreated in place of this one (e.g. on rotation) while the tip was being sent.
	ACTipAFriendDialog successor;

	// Statistics reporting to TNS SIFO
	ACTNSSIFOHelper acTNSSIFOHelper;

	//set up a Handler for receiving messages
	Handler handler = new Handler() {
		// Runs on the main thread once per send. Only "TRANS_OK" is success here. "TRANS_ERROR"
		// shows the server's field messages, and an empty status shows a generic alert. Any other
		// status only dismisses the spinner.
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
			if(jsonResponse != null && !jsonResponse.equals("")) {

				// Now examine the result to check did the request fail
				String status = jsonResponse.optString("status");

				// Validation passed, system returned TRANS_OK notification for passed validation
				if(status.equals("TRANS_OK")) {

					// Report the sent mail to TNS SIFO
					acTNSSIFOHelper.sendMailSentMessageForAd(bundle.getString("categoryId"));
					//Produce output data
					BLXITIUtil.xitiUtil(ACTipAFriendDialog.this).sendActionClick("others","tip_ad");

					// Shows message in Toast after successful email sent
					Toast.makeText(ACTipAFriendDialog.this, R.string.mail_advertiser_dialog_toast_hint, Toast.LENGTH_LONG).show();

					//store the user data in the shared preferences
					SharedPreferences.Editor editor = settings.edit();
					// Only the name is saved. It shares the "user_name" key with the
					// mail-advertiser dialog.
					editor.putString("user_name", name.getText().toString() );
					editor.commit();

					//If email is sent successfully, close the dialog
					finish();

				}  else if(status.equals("TRANS_ERROR")) {

					// Validation did not pass, system returned TRANS_ERROR notification

					// We want to display the result to the user as an alert
					StringBuilder stringBuilder = new StringBuilder();
					// Joins the name and email errors with a newline only when both exist, e.g.
					// "A\nB". With neither present, the alert has an empty message.
					if(jsonResponse.has("name")) {
						stringBuilder.append(jsonResponse.optString("name"));
						if(jsonResponse.has("email")) {
							stringBuilder.append("\n");
						}
					}
					if(jsonResponse.has("email")) {
						stringBuilder.append(jsonResponse.optString("email"));
					}

					// And this is the alert window builder
					Dialog alertDialog = new AlertDialog.Builder(ACTipAFriendDialog.this)
					.setIcon(null)
					.setTitle(R.string.mail_advertiser_alert_dialog_title)
					.setMessage(stringBuilder.toString())
					.setNegativeButton(R.string.mail_advertiser_alert_dialog_button_text, 
					new DialogInterface.OnClickListener() {
						// The button only closes the alert; the form stays open for corrections.
						public void onClick(DialogInterface dialog, int which) { }
					})
					.create();

					alertDialog.show();
				} else if(status.equals("")) {

					// Also reached when the response has no "status", since optString returns ""
					// for a missing key.
					Dialog alertDialog = new AlertDialog.Builder(ACTipAFriendDialog.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.mail_advertiser_alert_dialog_title)
					.setMessage(R.string.tip_a_friend_dialog_error_message)
					.setNegativeButton(R.string.mail_advertiser_alert_dialog_button_text, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					})
					.create();

					alertDialog.show();

				}
			}

		}

	};


	EditText name;

	EditText friendsEmail;

	EditText message;
	

	protected View.OnClickListener sendListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{

			jsonResponse = null;

			// The non-cancelable spinner blocks further taps until the handler dismisses it, so
			// only one tip is sent at a time.
			showProgressDialog(getString(R.string.tip_a_friend_dialog_progress_message));


			background = new Thread(new Runnable() {
				public void run() {

					// use POST method to send the tip for an ad
					ACRESTClientAuth acRESTClientAuth = new ACRESTClientAuth(getApplicationContext());
					acRESTClientAuth.setMethod("POST");
					acRESTClientAuth.setResource("sendtip");

					HashMap<String, Object> postParameters = new HashMap<String, Object>();
					// The ad is identified by the "ad_id" string extra, sent as "list_id". The
					// mail dialog reads an int "list_id" extra instead.
					postParameters.put("list_id", bundle.getString("ad_id"));
					postParameters.put("tip_name", name.getText().toString());
					postParameters.put("tip_email", friendsEmail.getText().toString());
					postParameters.put("tip_msg", message.getText().toString());
					acRESTClientAuth.setPostParameters(postParameters);

					HashMap<String, String> sendtipAdHeaders = new HashMap<String,String>();
					sendtipAdHeaders.put("Content-Type", "application/x-www-form-urlencoded");
					acRESTClientAuth.setHeaders(sendtipAdHeaders);

					jsonResponse = acRESTClientAuth.makeSynchronousRESTCallWithError();

					// The response is passed in the field; the message only signals the
					// main-thread handler.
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

		// Must precede setContentView, or Android rejects the window feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_a_friend_dialog);

		acTNSSIFOHelper = ACTNSSIFOHelper.getACTNSSIFOHelper();

		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// read the intent and extract the bundle
		Intent intent = getIntent();
		bundle = intent.getExtras();

		// get the UI components
		//for your name
		name=(EditText)findViewById(R.id.tip_a_friend_dialog_your_name_text);
		// Prefilled with the name saved by either dialog after a successful send.
		name.setText(settings.getString("user_name", ""));

		friendsEmail = (EditText) findViewById(R.id.tip_a_friend_dialog_your_friends_email_text);

		// for the message
		message = (EditText) findViewById(R.id.tip_a_friend_dialog_message_text);

		// find and set up the buttons.
		Button send=(Button)findViewById(R.id.tip_a_friend_dialog_send_button);
		send.setOnClickListener(sendListener);

		Button cancel=(Button)findViewById(R.id.tip_a_friend_dialog_cancel_button);
		cancel.setOnClickListener(cancelListener);

		// A tip still being sent by the activity this one replaces is waited for here.
		ACTipAFriendDialog previous = (ACTipAFriendDialog) getLastNonConfigurationInstance();
		if(previous != null) {
			previous.successor = this;
			showProgressDialog(getString(R.string.tip_a_friend_dialog_progress_message));
		}
	}

	/** While a tip is being sent, this activity is handed to the one recreated in its place. */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return progressDialog != null && progressDialog.isShowing() ? this : null;
	}

	/**
	 * Creates a new spinner on every send. The field holds the latest one for the handler to
	 * dismiss.
	 */
	private void showProgressDialog(String message){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

}
