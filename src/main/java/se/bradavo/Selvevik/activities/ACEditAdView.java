/*
 * Lets the user remove, renew or edit an ad after entering its password. onCreate reads the
 * subject, category id and list id from the intent extras and renumbers the three radio buttons 1
 * to 3, so the continue listener can switch on the checked id. Continue runs the chosen server
 * call on a background thread. The thread reports back by message code through one of three
 * Handlers, and each handler dismisses the progress dialog, shows an alert and re-enables the
 * button. Renew and edit open ACInsertAd for a result, and a RESULT_OK from it closes this screen
 * too.
 */
package se.bradavo.Selvevik.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import java.util.HashMap;

import org.json.JSONObject;

import se.bradavo.SelvevikCore.connetion.ACSelvevikConnection;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SelvevikCore.datasets.ACAd;
import se.bradavo.SelvevikCore.datasets.ACEditAd;
import se.bradavo.SelvevikCore.refs.ACReferences;
import se.bradavo.SelvevikCore.refs.ACReferences.ParameterType;
import se.bradavo.SCMV.R;

public class ACEditAdView extends Activity {

	private ACAd acAd;
	
	private EditText passwordField;
	
	private Button continueButton;
	
	private RadioGroup radioGroup;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Codes carried in Message.what. A message with what 0 matches none of them, so a handler
	 * receiving it only dismisses the progress dialog and re-enables continue.
	 */
	private static final int ERROR_MESSAGE	= 1;
	private static final int SUCESSFUL_MESSAGE	= 2;
	private static final int ERROR_AD_ALREADY_DELETED = 3;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_ad);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		/* Fetch the Intent bundle */
		Bundle bundle = this.getIntent().getExtras();
		
		// Without extras acAd keeps list id 0, which the forgot-password link and the requests
		// then use.
		acAd = new ACAd();
		
		/* Check if it has parameters */
		if(bundle != null) {
			if(bundle.containsKey("subject")) {
				acAd.setSubject(bundle.getString("subject"));
			}
			
			if(bundle.containsKey("categoryId")) {
				acAd.setCategoryId(bundle.getString("categoryId"));
			}
			
			if(bundle.containsKey("listId")) {
				acAd.setListId(bundle.getInt("listId"));
			}
		}
		
		radioGroup = (RadioGroup)findViewById(R.id.edit_ad_radio_group);
		radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Checking an option enables continue only when the password already has text. It
				// never disables the button.
				if(!passwordField.getText().toString().equals(""))
					continueButton.setEnabled(true);
			}
		});
		
		RadioButton removeAd = (RadioButton) findViewById(R.id.edit_ad_radio_button_remove);
		// Fixed ids 1, 2 and 3 replace the layout ids so getCheckedRadioButtonId can be switched
		// on directly in the continue listener. A change here must be mirrored in those cases.
		removeAd.setId(1);
		if(acAd != null && acAd.getSubject() != null && !acAd.getSubject().equals("")) {
			// The subject is appended in quotes and goes through Html.fromHtml together with the
			// label, so markup in the subject is interpreted as well.
			removeAd.setText(Html.fromHtml(getString(R.string.edit_ad_remove_text) + " \"" + acAd.getSubject() + "\""));
		} else {
			removeAd.setText(Html.fromHtml(getString(R.string.edit_ad_remove_text)));
		}
		
		RadioButton renewAd = (RadioButton) findViewById(R.id.edit_ad_radio_button_renew);
		renewAd.setId(2);
		renewAd.setText(Html.fromHtml(getString(R.string.edit_ad_renew_text)));
		
		RadioButton editAd = (RadioButton) findViewById(R.id.edit_ad_radio_button_edit);
		editAd.setId(3);
		editAd.setText(Html.fromHtml(getString(R.string.edit_ad_edit_text)));
		
		/* Text watcher for the password field. Will check if the field is of
		 * empty string, if so, the continue button will disable and if not,
		 * continue button will enable itself when an option is selected.
		 */
		passwordField = (EditText) findViewById(R.id.edit_ad_password_field);
		passwordField.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				/* Text has been entered in the field */
				if(!s.toString().equals("")) {
					
					// getCheckedRadioButtonId returns -1 while nothing is checked, so typing alone
					// leaves the button disabled until an option is chosen.
					if(radioGroup.getCheckedRadioButtonId() >= 0) {
						continueButton.setEnabled(true);
					} else {
						continueButton.setEnabled(false);
					}
					
				} else {
					continueButton.setEnabled(false);
				}
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {	
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
		
		passwordField.setOnKeyListener(new OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Enter on key-down runs the same path as tapping continue, even while the button
				// is disabled, and returning true consumes the key.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					continueButton.performClick();
					result = true;
				}
				return result;
			}
		});
		
		/* Handle the "Forgot password?" button */
		Button forgotPasswordButton = (Button) findViewById(R.id.edit_ad_forgot_password);
		forgotPasswordButton.setOnClickListener(onForgotPasswordButtonListener);
		
		continueButton = (Button) findViewById(R.id.edit_ad_continue);
		continueButton.setOnClickListener(onContinueButtonListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		/* Clear the hash map */
		if(ACReferences.getHashMap(ParameterType.EDIT_AD_PARAMETER_VALUES) != null) {
			// Emptying the shared EDIT_AD_PARAMETER_VALUES map is the cleanup for values collected
			// during this flow. It is the same map whose type name is passed to ACInsertAd.
			ACReferences.getHashMap(ParameterType.EDIT_AD_PARAMETER_VALUES).clear();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both renew and edit launch ACInsertAd with request code 1. When that screen returns
		// RESULT_OK this one closes as well; any other result leaves it open.
		if(requestCode == 1) {
			if(resultCode == RESULT_OK) {
				finish();
			}
		}
	}
	
	/*
	 * Handler for messages received and use to update the UI from a thread.
	 */
	Handler removeAdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			/* If the progressDialog is not null and is visible, dismiss it */
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			switch(msg.what) {
			
			/* An error has occurred */
			case ERROR_MESSAGE:
				showAlertDialog(	R.drawable.ic_dialog_alert, 
									R.string.edit_ad_wrong_password_title, 
									R.string.edit_ad_wrong_password_message, 
									R.string.dialog_button_ok);
				break;
			
			/* Ad has been successfully removed */
			case SUCESSFUL_MESSAGE:
				showAlertDialog(	R.drawable.ic_dialog_info, 
									R.string.edit_ad_removed_ad_message, 
									R.string.edit_ad_wrong_password_ok_button);
				break;
			
			/* Ad has already been removed or renewed */	
			case ERROR_AD_ALREADY_DELETED:
				Bundle bundle = msg.getData();
				
				if(bundle != null) {
					// A missing or empty message shows no alert for this case, but the button is
					// still re-enabled after the switch.
					if(bundle.getString("message") != null && !bundle.getString("message").equals("")) {
						showAlertDialog(	R.drawable.ic_dialog_alert, 
								R.string.edit_ad_ad_already_deleted_title, 
								bundle.getString("message"), 
								R.string.edit_ad_already_deleted_ok_button);
					}
				}
				break;
			}
			
			/* Enable the button */
			continueButton.setEnabled(true);
		}
	};
	
	/*
	 * Handler for the results of renewing an ad, such as a wrong password.
	 */
	Handler renewAdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			/* If the progressDialog is not null and is visible, dismiss it */
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			switch(msg.what) {
			
			case ERROR_MESSAGE:
				showAlertDialog(	R.drawable.ic_dialog_alert, 
									R.string.edit_ad_wrong_password_title, 
									R.string.edit_ad_wrong_password_message, 
									R.string.dialog_button_ok);
				break;
				
			case ERROR_AD_ALREADY_DELETED:
				Bundle bundle = msg.getData();
				
				/* If bundle and messages are not null */
				if(bundle != null) {
					if(bundle.getString("message") != null && !bundle.getString("message").equals("")) {
						showAlertDialog(	R.drawable.ic_dialog_alert, 
											bundle.getString("message"), 
											R.string.edit_ad_already_deleted_ok_button);
					}
				}
			}
			
			/* Enable the continue button again */
			continueButton.setEnabled(true);
		}
	};
	
	/*
	 * Handler for the results of editing an ad, such as a wrong password.
	 */
	Handler editAdHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			/* If the progressDialog is not null and is visible, dismiss it */
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			switch(msg.what) {
			
			/* Wrong password, display error message */
			case ERROR_MESSAGE:
				showAlertDialog(	R.drawable.ic_dialog_alert, 
									R.string.edit_ad_wrong_password_title, 
									R.string.edit_ad_wrong_password_message, 
									R.string.dialog_button_ok);
				break;
				
			case ERROR_AD_ALREADY_DELETED:
				Bundle bundle = msg.getData();
				
				/* If message is not null or empty */
				if(bundle != null) {
					if(bundle.getString("message") != null && !bundle.getString("message").equals("")) {
						showAlertDialog(	R.drawable.ic_dialog_alert, 
											bundle.getString("message"), 
											R.string.edit_ad_already_deleted_ok_button);
					}
				}
			}
			
			/* Enable the continue button again */
			continueButton.setEnabled(true);
		}
	};
	
	OnClickListener onForgotPasswordButtonListener = new OnClickListener() {	
		public void onClick(View v) {
			Intent forgotPasswordIntent = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			
			// Builds the reset link from the password_url setting with the list id as the id query
			// parameter. For example, list id 123 gives password_url + "?id=123", and a negative
			// id falls back to "?id=0".
			String password_url	= BLEnvironment.get_settings("password_url");
			
			if(acAd != null && acAd.getListId() >= 0) { 
				uri = Uri.parse(password_url + "?id=" + String.valueOf(acAd.getListId()));
			} else {
				uri = Uri.parse(password_url + "?id=0");
			}
			
			forgotPasswordIntent.setData(uri);
			startActivity(forgotPasswordIntent);
		}
	};
	
	OnClickListener onContinueButtonListener = new OnClickListener() {
		public void onClick(View v) {
			
			// Disabled before anything starts so repeated taps cannot launch a second request.
			// Each handler turns it back on when a result message arrives.
			continueButton.setEnabled(false);
			
			Thread background;
			
			/* Before remove ad or renew ad, make sure that the password string is
			 * longer than 4 characters and if that is true, remove or renew the ad.
			 * If not, notify the user that the password is probably to short.
			 */
			if(passwordField.getText().toString().length() > 4) {
				// With no option checked the id is -1 and no case runs. The button then stays
				// disabled until an option is checked again.
				switch(radioGroup.getCheckedRadioButtonId()) {
				
				/* REMOVE AD SECTION */
				case 1:
					showProgressDialog(getString(R.string.edit_ad_progress_dialog_remove_ad_message));
					background = new Thread(new Runnable() {
						@SuppressWarnings("unused")
						public void run() {
							Message m = new Message();
							
							HashMap<String, Object> deleteAdParameters = new HashMap<String, Object>();
							deleteAdParameters.put("ad_id", acAd.getListId());
							// The password is read from the field inside the worker thread, at the
							// moment the thread runs.
							deleteAdParameters.put("passwd", passwordField.getText().toString());
					
							JSONObject deleteAdResponseJSON = ACSelvevikConnection.deleteAdWithId(deleteAdParameters);
							
							// A status of TRANS_OK means the ad was removed. TRANS_ERROR with
							// non-empty error text shows that server text as the already-deleted
							// alert.
							if(	deleteAdResponseJSON != null && 
								deleteAdResponseJSON.optString("status") != null && 
								deleteAdResponseJSON.optString("status").equals("TRANS_OK")) {
								
								m = new Message();
								m.what = SUCESSFUL_MESSAGE;
								removeAdHandler.sendMessage(m);
								
							} else if(	deleteAdResponseJSON != null && 
										deleteAdResponseJSON.optString("status") != null &&
										deleteAdResponseJSON.optString("status").equals("TRANS_ERROR") &&
										deleteAdResponseJSON.optString("error") != null && !deleteAdResponseJSON.optString("error").equals("")) {
								
								m = new Message();
								m.what = ERROR_AD_ALREADY_DELETED;
								
								Bundle bundle = new Bundle();
								bundle.putString("message", deleteAdResponseJSON.optString("error"));
								m.setData(bundle);
								
								removeAdHandler.sendMessage(m);
								
							} else {
								// Any other response, including null, posts ERROR_MESSAGE through
								// renewAdHandler, which shows the same wrong-password alert.
								m = new Message();
								m.what = ERROR_MESSAGE;
								renewAdHandler.sendMessage(m);
							}
							
							// After any of the branches above, an empty message (what 0) also goes
							// to removeAdHandler. It matches no case but dismisses the dialog and
							// re-enables continue.
							removeAdHandler.sendMessage(removeAdHandler.obtainMessage());
						}
					});
					background.start();
					break;
				
					/* RENEW AD SECTION */
				case 2:
					showProgressDialog(getString(R.string.edit_ad_progress_dialog_renew_ad_message));
					
					background = new Thread(new Runnable() {
						public void run() {
							Message m = new Message();
							
							Object renewAdResponse;
							HashMap<String, Object> renewAdParameters = new HashMap<String, Object>();
							
							renewAdParameters.put("ad_id", acAd.getListId());
							renewAdParameters.put("passwd", passwordField.getText().toString());
							
							// fetchAd yields an ACEditAd when the password is accepted and a
							// JSONObject on error. The branches test the exact runtime class, and
							// a result of any other class sends no message.
							renewAdResponse = ACSelvevikConnection.fetchAd(renewAdParameters);
							
							if(renewAdResponse != null) {
								if(renewAdResponse.getClass() == ACEditAd.class) {
									ACEditAd editAd = (ACEditAd) renewAdResponse;
									
									// Only the status "active" proceeds. Any other or missing
									// status shows the already-deleted text through editAdHandler,
									// while the dialog is dismissed the same way.
									if(editAd.getStatus() != null && editAd.getStatus().equals("active")) {
										//Fill details and start the ACInsertAd activity
										
										Intent renewAdIntent = new Intent(ACEditAdView.this, ACInsertAd.class);
										// The extras for ACInsertAd are the fetched ad, the action
										// name, the password, the mode and the name of the
										// EDIT_AD_PARAMETER_VALUES type. That type names the same
										// map onDestroy here clears.
										renewAdIntent.putExtra("editAd", editAd);
										renewAdIntent.putExtra("action", "renew_ad");
										renewAdIntent.putExtra("passwd", passwordField.getText().toString());
										renewAdIntent.putExtra("editing", "renewAd");
										renewAdIntent.putExtra("parameterType", ParameterType.EDIT_AD_PARAMETER_VALUES.name());
										
										// Request code 1 lets onActivityResult close this screen
										// on success. The empty message sent next only dismisses
										// the progress dialog and re-enables continue.
										startActivityForResult(renewAdIntent, 1);
										
										m = new Message();
										renewAdHandler.sendMessage(m);
									
									/* Ad is not active */
									} else {
										
										m = new Message();
										m.what = ERROR_AD_ALREADY_DELETED;
										
										Bundle bundle = new Bundle();
										bundle.putString("message", getString(R.string.edit_ad_already_deleted_message));
										m.setData(bundle);
										editAdHandler.sendMessage(m);
									}
								} else if(renewAdResponse.getClass() == JSONObject.class) {
									m = new Message();
									m.what = ERROR_MESSAGE;
									renewAdHandler.sendMessage(m);
								}
							} else {
								m = new Message();
								m.what = ERROR_MESSAGE;
								renewAdHandler.sendMessage(m);
							}
						}
					});
					background.start();
					break;
				
					/* EDIT AD SECTION */
				case 3:
					showProgressDialog(getString(R.string.edit_ad_progress_dialog_edit_ad_message));
					
					background = new Thread(new Runnable() {
						@SuppressWarnings("unused")
						public void run() {
							Message m = new Message();
							
							Object editAdResponse;
							HashMap<String, Object> editAdParameters = new HashMap<String, Object>();
							
							editAdParameters.put("ad_id", acAd.getListId());
							editAdParameters.put("passwd", passwordField.getText().toString());
							
							// Edit uses the same fetchAd request as renew. Only the action and
							// editing extras differ: "edit_ad" and "editAd" instead of "renew_ad"
							// and "renewAd".
							editAdResponse = ACSelvevikConnection.fetchAd(editAdParameters);
							
							if(editAdResponse != null) {
								/* Success */
								if(editAdResponse.getClass() == ACEditAd.class) {
									ACEditAd editAd = (ACEditAd) editAdResponse;
									
									/* Check if the ad is active or deleted */
									if(editAd.getStatus() != null && editAd.getStatus().equals("active")) {
										// Fill details and start the ACInsertAd activity
										Intent editAdIntent = new Intent(ACEditAdView.this, ACInsertAd.class);
										editAdIntent.putExtra("editAd", editAd);
										editAdIntent.putExtra("action", "edit_ad");
										editAdIntent.putExtra("passwd", passwordField.getText().toString());
										editAdIntent.putExtra("editing", "editAd");
										editAdIntent.putExtra("parameterType", ParameterType.EDIT_AD_PARAMETER_VALUES.name());
										
										startActivityForResult(editAdIntent, 1);
										
										m = new Message();
										editAdHandler.sendMessage(m);
										
									/* Deleted */
									} else {
										
										m = new Message();
										m.what = ERROR_AD_ALREADY_DELETED;
										
										Bundle bundle = new Bundle();
										bundle.putString("message", getString(R.string.edit_ad_already_deleted_message));
										m.setData(bundle);
										editAdHandler.sendMessage(m);
									}
								/* Error */
								} else if(editAdResponse.getClass() == JSONObject.class) {
									m = new Message();
									m.what = ERROR_MESSAGE;
									editAdHandler.sendMessage(m);
								}
							/* Error */
							} else {
								m = new Message();
								m.what = ERROR_MESSAGE;
								editAdHandler.sendMessage(m);
							}
						}
					});
					background.start();
					break;
				}
			} else {
				// A password that is too short skips the server entirely, so the button is turned
				// straight back on before the alert.
				continueButton.setEnabled(true);
				showAlertDialog(	R.drawable.ic_dialog_alert, 
									R.string.edit_ad_wrong_password_title, 
									R.string.edit_ad_wrong_password_message, 
									R.string.dialog_button_ok);
			}
		}
	};
	
	/*
	 * Display an ProgressDialog with a specific message, such as
	 * "Removing the selected ad from your list" which will be displayed
	 * to inform the user what is currently happening.
	 */
	private void showProgressDialog(String message) {
		// Each call builds a new dialog and overwrites the field, which the handlers check and
		// dismiss. Because it is not cancelable, only a handler message closes it.
		progressDialog = new ProgressDialog(ACEditAdView.this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	
	/*
	 * Display an AlertDialog with a "titled" icon, a message and a button description.
	 */
	private void showAlertDialog(int icon, String message, int buttonText) {
		// The four overloads differ only in whether a title is set and whether the message is a
		// literal string or a resource id. Each has a single negative button that just dismisses
		// the dialog.
		AlertDialog dialog = new AlertDialog.Builder(ACEditAdView.this)
								.setIcon(icon)
								.setMessage(message)
								.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create();
		
		dialog.show();
	}
	
	private void showAlertDialog(int icon, int message, int buttonText) {
		AlertDialog dialog = new AlertDialog.Builder(ACEditAdView.this)
								.setIcon(icon)
								.setMessage(message)
								.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create();
		
		dialog.show();
	}
	
	private void showAlertDialog(int icon, int title, String message, int buttonText) {
		AlertDialog dialog = new AlertDialog.Builder(ACEditAdView.this)
								.setIcon(icon)
								.setTitle(title)
								.setMessage(message)
								.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {		
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create();
		
		dialog.show();
	}
	
	private void showAlertDialog(int icon, int title, int message, int buttonText) {
		AlertDialog dialog = new AlertDialog.Builder(ACEditAdView.this)
								.setIcon(icon)
								.setTitle(title)
								.setMessage(message)
								.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.create();
		
		dialog.show();
	}

}
