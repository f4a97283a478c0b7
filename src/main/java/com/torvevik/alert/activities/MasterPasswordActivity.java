/*
 * Asks for a server password, checks it with the server off the UI thread, and on success opens
 * ChangeServerIpActivity. onCreate builds the screen, trims the shared port setting and wires the
 * click listeners. The OK listener runs an AsyncTask that shows the inherited progressDialog,
 * calls WSClient.doValidateMasterPassword in the background and stores the answer in isConfirmed.
 * It then closes this screen and starts ChangeServerIpActivity, or shows an error dialog. Each
 * dialog is kept in a field so that a new one replaces the old, and every finish call closes all
 * of them.
 */
package com.torvevik.alert.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikConstants;

/**
 * This class implements mechanism for validating the master password to
 * change the configurations.
 */

public class MasterPasswordActivity extends MainActivity {
	private Button btnCancel = null;
	private Button btnOk = null;
	private EditText txtMasterPassword = null;
	/**
	 * Holds the last text read from the field. An empty value shows a prompt and never reaches the
	 * server.
	 */
	private String masterPassword = "";
	/**
	 * Written on the background thread in doInBackground. It is read in onPostExecute and by the
	 * OK button of passwordDialog.
	 */
	private boolean isConfirmed = false;
	private LinearLayout masterPasswordScreen = null;
	public Dialog passwordDialog = null;
	public Dialog messageDialog = null;

	/**
	 * This method implements mechanism for initializing screen controls.
	 */
	public void initUI() {
		try {
			// Android requires requestWindowFeature before setContentView. Calling it later throws
			// an AndroidRuntimeException.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_master_password_activity);
			btnOk = (Button) findViewById(R.id.btnMasterPasswordOk);
			btnCancel = (Button) findViewById(R.id.btnMasterPasswordCancel);
			masterPasswordScreen = (LinearLayout) findViewById(R.id.llMasterPasswordScreen);
			txtMasterPassword = (EditText) findViewById(R.id.txtMasterPassword);
		} catch (Exception e) {
			Log.e("Error", "Error while showing master password screen "
					+ "MasterPasswordActivity:initUI()");
		}
	}

	/**
	 * This method implements mechanism for initializing parameters.
	 */
	public void initParams() {
		try {
			// Trimming for the port: "8080:1" becomes "8080"; a value without a colon is left
			// unchanged.
			if (TorvevikAlertApplication.settings.portNumber.indexOf(':') != -1) {
				// Writes back into the application-wide settings object, so every later reader of
				// portNumber sees the trimmed value.
				TorvevikAlertApplication.settings.portNumber = TorvevikAlertApplication.settings.portNumber
						.substring(
								0,
								TorvevikAlertApplication.settings.portNumber
										.indexOf(":"));
			}
		} catch (Exception e) {
			Log.e("Error", "Error occured while initializing parameters "
					+ "MasterPasswordActivity:initParams()");
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The views are null until initUI has run, so it must come before the listeners below
			// are attached.
			initUI();
			initParams();
			// Tapping the background hides the cursor, restores the hint and clears the highlight.
			// Tapping the field reverses all three.
			masterPasswordScreen.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					txtMasterPassword.setCursorVisible(false);
					txtMasterPassword.setHint("Enter Password");
					txtMasterPassword.setBackgroundResource(R.color.transparent);
				}
			});
			txtMasterPassword.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					txtMasterPassword.setCursorVisible(true);
					txtMasterPassword.setHint("");
					txtMasterPassword
							.setBackgroundResource(R.drawable.highligh_field);
				}
			});
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Concatenating with "" turns the Editable into a String. Only an exactly
						// empty value counts as blank, so a field of spaces is still sent to the
						// server.
						masterPassword = "" + txtMasterPassword.getText();
						if (masterPassword.equalsIgnoreCase("")) {
							showMessageDialog("Enter Server Password");
						} else {
							// Checking password with server.
							new AsyncTask<Void, Void, Boolean>() {
								protected void onPreExecute() {
									// This is the Activity's integer overload, not
									// showDialog(String) below. Its message is set right after.
									showDialog(TorvevikConstants.dialog.progressDialog);
									progressDialog
											.setMessage("Validating password...");
									super.onPreExecute();
								}

								protected Boolean doInBackground(Void... params) {
									// Runs on the worker thread. The progressDialog is passed
									// along so WSClient can use it during the request.
									isConfirmed = new WSClient(
											MasterPasswordActivity.this)
											.doValidateMasterPassword(
													masterPassword,
													progressDialog);
									TorvevikAlertApplication.torvevikLogger
											.writeDebugLog(
													"Called ValidateMasterPassword to confirm "
															+ "masterpassword",
													"MasterPasswordActivity",
													" onCreate()");
									return isConfirmed;
								}

								protected void onPostExecute(Boolean result) {
									try {
										super.onPostExecute(result);
										if ((progressDialog != null && progressDialog
												.isShowing())) {
											progressDialog.dismiss();
										}
										// Reads the field rather than result, though both hold the
										// value returned by doInBackground.
										if (isConfirmed) {
											// closeActivity dismisses all dialogs and finishes
											// this screen. The new activity is started from the
											// finishing one, so this screen is not left on the
											// back stack.
											closeActivity();
											Intent changeServerIntent = new Intent(
													MasterPasswordActivity.this,
													ChangeServerIpActivity.class);
											startActivity(changeServerIntent);
										} else {
											// Reached only when isConfirmed is false, so the
											// dialog's OK button just dismisses it and opens
											// nothing.
											showDialog("Invalid Server Password");
										}
									} catch (Exception exception) {
										if (exception != null) {
											Log.e("Error",
													"Error occured while checking master password "
															+ "MasterPasswordActivity:onCreate()"
															+ ":onPostExecute()"
															+ exception
																	.getMessage());
										}
									}
								}
							}.execute(null, null);
						}
					} catch (Exception exception) {
						if (exception != null) {
							Log.e("Error",
									"Error occured after saving master password "
											+ "MasterPassowrdActivity:"
											+ "onCreate():btnOkClick()"
											+ exception.getMessage());
						}
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					closeActivity();
				}
			}); // end of cancel button click listner
		} catch (Exception exception) {
			if (exception != null)
				Log.e("Error",
						"Error occured while showing master password screen "
								+ "MasterPasswordActivity:onCreate()"
								+ exception.getMessage());
		}
	}

	public void showMessageDialog(String message) {
		try {
			// Only a dialog that is showing is dismissed. A hidden one is simply replaced by the
			// new instance.
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			messageDialog = new Dialog(this);
			messageDialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
			messageDialog.setContentView(R.layout.dialog_master_password_message);
			TextView txtMessage = (TextView) messageDialog
					.findViewById(R.id.txtMessage);
			txtMessage.setText("" + message);
			Button messageOk = (Button) messageDialog
					.findViewById(R.id.messageOk);
			messageOk.setOnClickListener(new View.OnClickListener() { // button
						// click
						// listener
						public void onClick(View v) {
							messageDialog.dismiss();
						}
					}); // end of button click listener
			// Showing a dialog on an activity that is finishing can throw a BadTokenException, so
			// the show is skipped then.
			if (!isFinishing()) {
				messageDialog.show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * This method implements mechanism for dismissing all dialogs.
	 */
	public void dismissAllDialogs() {
		try {
			if (passwordDialog != null && passwordDialog.isShowing()) {
				passwordDialog.dismiss();
				passwordDialog = null;
			}
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// MessageHandler.dlg is static. Clearing it here removes the dialog for every user of
			// MessageHandler, not just this screen.
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
				MessageHandler.dlg = null;
			}
		} catch (Exception e) {
		}
	}

	public void closeActivity() {
		try {
			// finish below calls dismissAllDialogs again. By then the dialogs it closed are null,
			// so the second pass does nothing for them.
			dismissAllDialogs();
		} catch (Exception ex) {
		}
		finish();
	}

	/**
	 * Overridden so that any route to finish, including one not made through closeActivity, clears
	 * the dialogs before the activity goes away.
	 */
	public void finish() {
		try {
			dismissAllDialogs();
		} catch (Exception ex) {
		}
		super.finish();
	}

	/**
	 * This method displays popup dialog with a message.
	 */
	public void showDialog(String message) {
		try {
			if (passwordDialog != null && passwordDialog.isShowing()) {
				passwordDialog.dismiss();
				passwordDialog = null;
			}
			passwordDialog = new Dialog(this);
			passwordDialog.requestWindowFeature((int) Window.FEATURE_NO_TITLE);
			// Uses a different layout from showMessageDialog but looks up the same txtMessage and
			// messageOk ids, so that layout must define both.
			passwordDialog.setContentView(R.layout.dialog_secondary_nurse_message);
			TextView txtMessage = (TextView) passwordDialog.findViewById(R.id.txtMessage);
			txtMessage.setText("" + message);
			Button messageOk = (Button) passwordDialog.findViewById(R.id.messageOk);
			messageOk.setOnClickListener(new View.OnClickListener() { // button
						// click
						// listener
						public void onClick(View v) {
							passwordDialog.dismiss();
							// Starts the next screen only if validation succeeded. On the failure
							// path that calls this method it never does.
							if (isConfirmed) {
								Intent changeServerIntent = new Intent(
										MasterPasswordActivity.this,
										ChangeServerIpActivity.class);
								startActivity(changeServerIntent);
							}
						}
					}); // end of button click listener

			if (!isFinishing()) {
				passwordDialog.show();
			}
		} catch (Exception e) {
		}
	}

	/* MENU OPTIONS */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items.
		return true;
	}// end of create option menu

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		if (menu != null) {
			// Clearing the menu on every prepare means no options are ever shown, even if a
			// superclass added some.
			menu.clear();
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
