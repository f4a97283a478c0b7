/*
 * Screen that takes a device ID typed by the user, sends it to the server on a background task and
 * reacts to the status string that comes back. The register button rejects only empty input. It
 * then runs an AsyncTask that shows the progress dialog built in onCreateDialog, calls
 * WSClient.doRegisterDeviceID off the UI thread and maps the returned status to a message dialog.
 * On success the ID is parsed into TorvevikAlertApplication.settings and saved through
 * DataManager. A confirm dialog is then shown, and its OK button opens LoginActivity. finish and
 * closeActivity both dismiss the progress dialog, the current message dialog and
 * MessageHandler.dlg before leaving.
 */
package com.torvevik.alert.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.DataManager;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.ProgressDialogManager;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceRegistrationActivity extends Activity {

	/**
	 * Stays null until onCreateDialog builds it on the first showDialog(progressDialog), so every
	 * use outside that path checks for null first.
	 */
	protected ProgressDialogManager progressDialog = null;
	/**
	 * Handed to WSClient together with progressDialog for each registration call.
	 */
	private MessageHandler messageHandler = new MessageHandler(this);
	private Button btnRegister = null;

	private ImageButton btnBack = null;
	private EditText txtDeviceId = null;
	private LinearLayout deviceRegistrationScreen = null;
	/**
	 * Holds only the latest message dialog; both showDialog(String) and showMessageDialog dismiss
	 * and replace whatever is here.
	 */
	public Dialog deviceRegistrationDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.screen_deviceid_registration);

		// The logger is null-checked and any exception is swallowed, so a logging failure cannot
		// stop the screen from being set up.
		try {
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Device Registration started",
						"DeviceRegistrationActivity", "onCreate()");
		} catch (Exception e) {

		}

		// Handler for device registration activity
		((LinearLayout) (deviceRegistrationScreen = (LinearLayout) findViewById(R.id.llDeviceRegistrationScreen)))
				.setOnClickListener(new View.OnClickListener() {

					// Tapping the screen background restores the hint and hides the cursor and
					// highlight; the field's own listener below does the reverse.
					@Override
					public void onClick(View arg0) {
						txtDeviceId.setHint("Given by Administrator");
						txtDeviceId.setBackgroundResource(R.color.transparent);
						txtDeviceId.setCursorVisible(false);
					}
				});

		// Handler for device registration activity
		(txtDeviceId = (EditText) findViewById(R.id.txtDeviceId))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						txtDeviceId.setCursorVisible(true);
						txtDeviceId.setHint("");
						txtDeviceId.setBackgroundResource(R.drawable.highligh_field);
					}
				});

		// Device Registration Event
		(btnRegister = (Button) findViewById(R.id.btnRegister))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						txtDeviceId = (EditText) findViewById(R.id.txtDeviceId);
						final String deviceId = txtDeviceId.getText()
								.toString();
						// Only the exact empty string is rejected here; spaces or other text still
						// go to the server.
						if (deviceId.equals(""))
							showMessageDialog(getResources().getString(
									R.string.screen_device_registration_01));
						else {
							new AsyncTask<Void, Void, String>() {

								@Override
								protected String doInBackground(Void... arg0) {
									// Runs on the background thread, so the logger is used here
									// without touching any views.
									TorvevikAlertApplication.torvevikLogger
											.writeInfoLog(
													"Calling Device Registration service for ID="
															+ deviceId
															+ " on server="
															+ TorvevikAlertApplication.settings.ipAddress,
													"DeviceRegistratinActivity",
													"onCreate()");
									// The returned status string is delivered to onPostExecute on
									// the UI thread.
									return new WSClient(
											DeviceRegistrationActivity.this)
											.doRegisterDeviceID(progressDialog,
													messageHandler, deviceId);
								}

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									// showDialog(dialog.progressDialog) must come first, because onCreateDialog
									// creates progressDialog on the first call. Calling setMessage
									// before it would find the field still null.
									showDialog(TorvevikConstants.dialog.progressDialog);
									progressDialog
											.setMessage("Registering device ...");
								}

								@Override
								protected void onPostExecute(String result) {
									super.onPostExecute(result);
									// dismissDialog throws IllegalArgumentException for an id that
									// was never shown, so the dialog must exist and be showing
									// first.
									if (progressDialog != null
											&& progressDialog.isShowing())
										dismissDialog(TorvevikConstants.dialog.progressDialog);

									TorvevikAlertApplication.torvevikLogger
											.writeDebugLog(
													"Device registration status="
															+ result,
													"DeviceRegistrationActivity",
													"onPostExecute()");

									// result must be non-null; it is compared case-insensitively
									// to four server statuses, and any other value shows no
									// dialog. On the success branch deviceId must be an integer
									// string, since Integer.parseInt throws NumberFormatException
									// otherwise.
									if (result
											.equalsIgnoreCase("INVALID DEVICE NUMBER"))
										showMessageDialog(getResources()
												.getString(
														R.string.screen_device_registration_02));
									else if (result
											.equalsIgnoreCase("DEVICE NUMBER IS NOT ACTIVE"))
										showMessageDialog(getResources()
												.getString(
														R.string.screen_device_registration_03));
									else if (result
											.equalsIgnoreCase("DEVICE NUMBER IS ALREADY REGISTERED"))
										showMessageDialog(getResources()
												.getString(
														R.string.screen_device_registration_04));
									else if (result
											.equalsIgnoreCase("DEVICE REGISTERED SUCCESSFULLY")) {
										// Save deviceid into phone
										TorvevikAlertApplication.settings.deviceID = Integer
												.parseInt(deviceId);
										// Persisting happens after deviceID is assigned above, and
										// only on the success status.
										DataManager dm = new DataManager(
												DeviceRegistrationActivity.this);
										dm.saveSystemSettings();
										// This String overload, not the int one, builds the
										// confirm dialog whose OK button opens the login screen.
										showDialog(getResources()
												.getString(
														R.string.screen_device_registration_07));

									}
								}
							}.execute(new Void[1]);
						}
					}
				});

		// back button for the device registration activity
		(btnBack = (ImageButton) findViewById(R.id.ibBack))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						closeActivity();
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void popAbout() {

	}

	/**
	 * Activity.showDialog(int) calls this only the first time an id is shown and then reuses the
	 * cached dialog, so progressDialog is created once per activity instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only dialog.progressDialog is built here. Any other id returns null.
		Dialog dialog = null;
		switch (id) {
		case TorvevikConstants.dialog.progressDialog:
			progressDialog = new ProgressDialogManager(this);
			progressDialog.setMessage("");
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	// Validate settings ip address
	public boolean validateServerIp(String ip) {

		int count = 0;
		// Concatenation turns a null ip into "null", which has no dots, so null returns false
		// without an exception.
		String str = "" + ip;
		Pattern ipPattern = null;
		Matcher matcher = null;
		boolean flag = false;
		for (int i = 0; i < str.length(); i++) {

			if (str.contains(".")) {
				count++;
				str = str.substring(str.indexOf(".") + 1);
			}
		}
		if (count == 3) {
			ipPattern = Pattern
					.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
			matcher = ipPattern.matcher(ip);
			Log.d("ServerIp", "LoginActivity-->ValidateIp()--> flag="
					+ matcher.matches());
			flag = matcher.matches();

		}

		return flag;
	}

	private void showChangeIpDialog() {

	}

	// Create options menu.
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	// Prepare options menu.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing each time the menu opens leaves this screen without option items.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	// Close the screen when the exit result comes back.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The switch is on resultCode, not requestCode, so any child returning
		// R.id.common_menu_exit as its result closes this screen.
		switch (resultCode) {
		case R.id.common_menu_exit:
			closeActivity();
			break;
		}
	}

	/**
	 * Open dialogs are dismissed first so no dialog window stays attached to the finished
	 * activity.
	 */
	@Override
	public void finish() {
	    // Dismissing progress dialog, if it's displaying.
	    if (progressDialog!= null && progressDialog.isShowing()) {
	        progressDialog.dismiss();
	    }

	    // Dismissing alert dialog, if it's displaying.
	    if (deviceRegistrationDialog!= null && deviceRegistrationDialog.isShowing()) {
	        deviceRegistrationDialog.dismiss();
	    }

	    // Dismissing message handler dialog, if it's displaying.
	    if (MessageHandler.dlg!= null && MessageHandler.dlg.isShowing()) {
	        MessageHandler.dlg.dismiss();
	    }
	    

	    super.finish();
	}

	private void closeActivity() {

		// Dismissing progress dialog, if it's displaying.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Dismissing alert dialog, if it's displaying.
		if (deviceRegistrationDialog != null
				&& deviceRegistrationDialog.isShowing()) {
			deviceRegistrationDialog.dismiss();
		}

		// Dismissing message handler dialog, if it's displaying.
		if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
			MessageHandler.dlg.dismiss();
		}

		// Calls super.finish() directly, skipping the overridden finish, after doing the same
		// dismiss steps itself.
		super.finish();
	}

	/**
	 * Builds a new Dialog on every call; this overloads Activity.showDialog(int) by taking the
	 * message text instead of an id.
	 */
	public void showDialog(String message) {
		if (deviceRegistrationDialog != null
				&& deviceRegistrationDialog.isShowing()) {
			deviceRegistrationDialog.dismiss();
			deviceRegistrationDialog = null;

		}

		deviceRegistrationDialog = new Dialog(this);

		deviceRegistrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deviceRegistrationDialog.setContentView(R.layout.dialog_secondary_nurse_message);

		((TextView) deviceRegistrationDialog.findViewById(R.id.txtMessage))
				.setText("" + message);
		((Button) deviceRegistrationDialog.findViewById(R.id.messageOk))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						deviceRegistrationDialog.dismiss();
						// start login screen after getting device id
						Intent loginIntent = new Intent(
								DeviceRegistrationActivity.this,
								LoginActivity.class);
						// If a LoginActivity is already in the task, CLEAR_TOP removes the screens
						// above it, this one included; NO_HISTORY keeps the login screen off the
						// back stack once the user leaves it.
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						loginIntent
								.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						loginIntent
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(loginIntent);

					}
				});
		// The registration result can arrive after the user has left, so showing is skipped while
		// the activity is finishing.
		if (!isFinishing())
			deviceRegistrationDialog.show();
	}

	/**
	 * Same construction as showDialog(String) but with a different layout, and OK only dismisses
	 * the dialog.
	 */
	public void showMessageDialog(String message) {
		if (deviceRegistrationDialog != null
				&& deviceRegistrationDialog.isShowing()) {
			deviceRegistrationDialog.dismiss();
			deviceRegistrationDialog = null;
		}

		deviceRegistrationDialog = new Dialog(this);
		deviceRegistrationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deviceRegistrationDialog.setContentView(R.layout.dialog_device_registration_message);

		((TextView) deviceRegistrationDialog.findViewById(R.id.txtMessage))
				.setText("" + message);
		((Button) deviceRegistrationDialog.findViewById(R.id.messageOk))
				.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						deviceRegistrationDialog.dismiss();
					}
				});
		if (!isFinishing())
			deviceRegistrationDialog.show();
	}
}
