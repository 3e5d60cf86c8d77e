/*
 * Shows a "More" page whose ViewSwitcher holds a choice list and a contact form. The
 * customer-service and suggestion buttons flip to the form, setting its title and showing or
 * hiding the problem spinner. The shop-safely button opens a URL from resources with ACTION_VIEW.
 * Send shows a non-cancelable progress dialog, then a background thread validates the fields and
 * POSTs them to the "support_url" setting. Its outcome returns through two Handlers, which dismiss
 * the dialog and show a toast or a validation alert. The back key and onResume return from the
 * form to the list, and pages are tagged through BLXITIUtil.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import se.bradavo.SelvevikCore.connetion.ACRESTClient;
import se.bradavo.SelvevikCore.connetion.BLEnvironment;
import se.bradavo.SCMV.R;
import se.selvevik.Selvevik.utilities.BLXITIUtil;

public class ACMore extends Activity {
	/**
	 * Static, so each onCreate overwrites it with the newest instance's switcher, and ACMore code
	 * reads it from there.
	 */
	static public ViewSwitcher viewSwitcher;
	LinearLayout mainView;
	LinearLayout subView;
	TextView titleTextView;
	Button contactCustomerServiceButton;
	Button tipAboutImprovementsButton;
	Button shopSafelyButton;
	EditText nameEditText;
	EditText emailEditText;
	TextView problemTitle;
	Spinner problemSpinner;
	EditText messageEditText;
	Button sendButton;
	ProgressDialog progressDialog;

	/**
	 * showNext moves from the list (child 0) to the form (child 1). The spinner is made visible
	 * because the send thread adds "subject" only while the spinner is shown.
	 */
	protected View.OnClickListener contactCustomerServiceButtonOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewSwitcher.showNext();
			titleTextView.setText(R.string.more_contact_customer_service_button);
			problemTitle.setVisibility(View.VISIBLE);
			problemSpinner.setVisibility(View.VISIBLE);
			xitiTag("information_pages.customer_service");

		}
	};

	/**
	 * Hiding the spinner makes isShown false, so a suggestion is posted without a "subject" value.
	 */
	protected View.OnClickListener tipAboutImprovementsButtonOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			viewSwitcher.showNext();
			titleTextView.setText(R.string.more_tip_about_improvements_button);
			problemTitle.setVisibility(View.GONE);
			problemSpinner.setVisibility(View.GONE);
			xitiTag("information_pages.suggestion");
		}
	};

	protected View.OnClickListener shopSafelyButtonOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse(getString(R.string.more_shop_safely_button_url));
			Intent shopSafelyIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(shopSafelyIntent);
		}
	};

	/**
	 * Does nothing; the chosen position is read straight from the spinner when sending.
	 */
	AdapterView.OnItemSelectedListener problemSpinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there and may
	 * touch views. Here what = 1 means an HTTP 200 came back, what = 2 means any failure, and any
	 * other value only dismisses the dialog.
	 */
	Handler sendResultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			String resultMessage;
			switch (msg.what) {
			case 1:
				resultMessage = getString(R.string.INFO_MESSAGE_SENT_OK);
				Toast.makeText(ACMore.this, resultMessage, Toast.LENGTH_LONG).show();
				break;
			case 2:
				resultMessage = getString(R.string.ERROR_MESSAGE_SENT_FAIL);
				Toast.makeText(ACMore.this, resultMessage, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Repeats the send thread's validation rules to list every field that failed, separated by
	 * blank lines. For example, name "Al" (2 characters) and message "hi" (2 characters) yield the
	 * name and message errors but no email error. Keep these checks in step with the thread's.
	 */
	Handler sendErrorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			String errorMessage = new String();
			if (nameEditText.getText().toString().length() <= 2)
				errorMessage += getString(R.string.ERROR_NAME_MINIMUM_CHARACTERS) + "\n\n";
			if (!emailEditText.getText().toString().contains("@") || !emailEditText.getText().toString().contains("."))
				errorMessage += getString(R.string.ERROR_EMAIL_FORMAT) + "\n\n";
			if (messageEditText.getText().toString().length() <= 3)
				errorMessage += getString(R.string.ERROR_MESSAGE_MINIMUM_CHARACTERS);

			Dialog dialog = new AlertDialog.Builder(ACMore.this).setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.insert_ad_check_information).setMessage(

			errorMessage).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();

			dialog.show();
		}

	};

	protected View.OnClickListener sendButtonOnClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog is made on every send, and it is closed only by one of the two
			// handlers.
			progressDialog = new ProgressDialog(ACMore.this);
			progressDialog.setMessage(getString(R.string.SENDING));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.show();

			// The network request runs off the UI thread, and results go back through the
			// handlers.
			Thread background = new Thread(new Runnable() {
				@Override
				public void run() {
					if (nameEditText != null && emailEditText != null && problemSpinner != null && messageEditText != null) {
						// A valid entry needs a name of at least 3 characters, an email containing
						// both "@" and ".", and a message of at least 4 characters.
						if (nameEditText.getText().toString().length() > 2 && emailEditText.getText().toString().contains("@") && emailEditText.getText().toString().contains(".") && messageEditText.getText().toString().length() > 3) {
							ACRESTClient acRESTClient = new ACRESTClient();
							HashMap<String, Object> postParameters = new HashMap<String, Object>();
							postParameters.put("name", nameEditText.getText().toString());
							postParameters.put("email", emailEditText.getText().toString());
							try {
								if (problemSpinner.isShown()) {
									int problemValue = 1;
									// Maps spinner positions 0 to 4 to subject codes 1, 2, 5, 8
									// and 11. Any other position keeps the initial 1.
									switch (problemSpinner.getSelectedItemPosition()) {
									case 0:
										problemValue = 1;
										break;
									// Position order must match the order of the five strings
									// added to the adapter in onCreate.
									case 1:
										problemValue = 2;
										break;
									case 2:
										problemValue = 5;
										break;
									case 3:
										problemValue = 8;
										break;
									case 4:
										problemValue = 11;
										break;
									default:
										break;
									}
									postParameters.put("subject", problemValue);
								}

								postParameters.put("support_body", messageEditText.getText().toString());

								acRESTClient.setMethod("POST");
								acRESTClient.setBaseUrl(BLEnvironment.get_settings("support_url"));
								acRESTClient.setPostParameters(postParameters);
								HttpResponse response = acRESTClient.httpRequest();
								// Only status 200 counts as success. A null response or any other
								// status is reported as what = 2.
								if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
									Message m = new Message();
									m.what = 1;
									sendResultHandler.sendMessage(m);
								} else {
									Message m = new Message();
									m.what = 2;
									sendResultHandler.sendMessage(m);
								}
							} catch (IOException e) {
								// The failure message still goes out so the progress dialog is
								// dismissed.
								e.printStackTrace();
								// Dismiss the progress dialog and report the failure
								Message m = new Message();
								m.what = 2;
								sendResultHandler.sendMessage(m);
							}
						} else {
							// obtainMessage leaves what at 0, which this handler ignores. It
							// rebuilds the error text from the fields itself.
							sendErrorHandler.sendMessage(sendErrorHandler.obtainMessage());
						}
					}
				}
			});
			background.start();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// From the list, back jumps to ACMain's search tab (index 1). From the form, back returns
		// to the list. False is returned in both cases.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mainView == viewSwitcher.getCurrentView()) {
				ACMain.tabHost.setCurrentTab(1);
			} else {
				viewSwitcher.showPrevious();

			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though the form has text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.more_main);

		xitiTag("information_pages.more");
		/*
		 * ***** ViewSwitcher Configuration *****
		 */
		viewSwitcher = (ViewSwitcher) findViewById(R.id.more_main_view_switcher);

		// Initialize the main view
		mainView = (LinearLayout) View.inflate(this, R.layout.more_choice_list, null);
		// Added first, so it is child 0 and the view shown initially.
		viewSwitcher.addView(mainView);

		// Assign a member variable to the UI buttons found in mainLayout
		contactCustomerServiceButton = (Button) findViewById(R.id.more_customer_service_button);
		// Add a listener to each Button to handle any user input
		contactCustomerServiceButton.setOnClickListener(contactCustomerServiceButtonOnClickListener);

		tipAboutImprovementsButton = (Button) findViewById(R.id.more_tip_about_improvements_button);
		tipAboutImprovementsButton.setOnClickListener(tipAboutImprovementsButtonOnClickListener);

		shopSafelyButton = (Button) findViewById(R.id.more_shop_safely_button);
		shopSafelyButton.setOnClickListener(shopSafelyButtonOnClickListener);

		// Initialize the sub view
		subView = (LinearLayout) View.inflate(this, R.layout.more_contact_us_view, null);
		// Added second, as child 1, the contact form reached by showNext.
		viewSwitcher.addView(subView);

		titleTextView = (TextView) findViewById(R.id.more_contact_us_view_title);

		nameEditText = (EditText) findViewById(R.id.more_contact_us_name_edittext);
		emailEditText = (EditText) findViewById(R.id.more_contact_us_email_edittext);
		problemTitle = (TextView) findViewById(R.id.more_contact_us_problem_title);
		problemSpinner = (Spinner) findViewById(R.id.more_contact_us_problem_spinner);
		// The five problem strings go in a fixed order that the subject-code switch depends on.
		ArrayAdapter<String> problemSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		problemSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		problemSpinnerAdapter.add(getString(R.string.more_contact_us_view_problem_1));
		problemSpinnerAdapter.add(getString(R.string.more_contact_us_view_problem_2));
		problemSpinnerAdapter.add(getString(R.string.more_contact_us_view_problem_3));
		problemSpinnerAdapter.add(getString(R.string.more_contact_us_view_problem_4));
		problemSpinnerAdapter.add(getString(R.string.more_contact_us_view_problem_5));
		problemSpinner.setAdapter(problemSpinnerAdapter);
		problemSpinner.setOnItemSelectedListener(problemSpinnerOnItemSelectedListener);
		messageEditText = (EditText) findViewById(R.id.more_contact_us_message_edittext);
		sendButton = (Button) findViewById(R.id.more_contact_us_view_send_button);
		sendButton.setOnClickListener(sendButtonOnClickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the activity comes back while the form is showing, it flips back to the list and
		// re-sends the "more" tag.
		if (subView == viewSwitcher.getCurrentView()) {
			viewSwitcher.showPrevious();
			xitiTag("information_pages.more");
		}

	}

	/**
	 * Page type and language are set on the helper before every sendTag call.
	 */
	private void xitiTag(String page_name) {
		BLXITIUtil.xitiUtil(this).setPageType("others");
		BLXITIUtil.xitiUtil(this).setLanguage(BLEnvironment.LANG);
		BLXITIUtil.xitiUtil(this).sendTag("information_pages", page_name);
	}

}
