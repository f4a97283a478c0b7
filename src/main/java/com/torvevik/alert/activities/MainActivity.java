/*
 * Base activity that holds the session handling shared by the screens: an inactivity countdown, a
 * re-login prompt, logout and exit confirmations, and a chain of results that closes each stacked
 * screen. Outside demo mode, the countdown runs for settings.logoutTime minutes. It starts in
 * onResume, restarts on each user interaction, and stops in onStop and onDestroy. When it ends,
 * the re-login prompt appears; the right credentials restart the countdown, while wrong ones log
 * out and return result.autoLoginUser. Logout, exit and auto-login results are passed up through
 * onActivityResult, so each screen in the stack closes in turn.
 */
package com.torvevik.alert.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.services.ReminderService;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.ProgressDialogManager;
import com.torvevik.alert.util.TorvevikConstants;

/**
 * All the Activities in torveVik Alert should be derived from the this Activity.
 * Implements the auto logout timer for session expiry.
 */
public class MainActivity extends Activity implements DialogInterface.OnClickListener {

	/**
	 * Set when the progress dialog is built in onCreateDialog; the LogoutTask callbacks dismiss it
	 * when it is present.
	 */
	protected ProgressDialogManager progressDialog = null;
	/**
	 * Non-null while a re-login prompt is pending. onResume shows it again instead of starting the
	 * countdown, and it is cleared only after a correct login or in onDestroy.
	 */
	protected Dialog logoutDialog;
	protected MessageHandler messageHandler = new MessageHandler(this);
	/**
	 * Null when no countdown is running, which includes demo mode and a logoutTime of 0.
	 */
	private CountDownTimer autoLogoutTimer;
	
	
	/**
	 * start the auto logout timer 
	 */
	private void startAutoLogoutTimer() {
		try {
			// A logoutTime of 0 turns auto logout off. Example: a logoutTime of 5 gives 5 * 60 *
			// 1000 = 300000 ms, with a one-second tick that does nothing.
			if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.settings.logoutTime != 0) {
				// Cancels any running countdown, so two never run at once.
				if (autoLogoutTimer != null)
					stopAutoLogoutTimer(); /* stopping timer if running */
				autoLogoutTimer = new CountDownTimer((TorvevikAlertApplication.settings.logoutTime * 60 * 1000), 1000) {

					public void onTick(long millisUntilFinished) {

					}

					public void onFinish() {
						// The setting is checked again at expiry because it may have changed to 0
						// during the count; errors while showing the prompt are swallowed.
						if (TorvevikAlertApplication.settings.logoutTime != 0) {

							try {
								showLogoutDialog();
							} catch (Exception exception) {
							}
						}
					}
				};
				autoLogoutTimer.start();
				if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("AutoLogout timer starts","MainActivity","startAutoLogoutTimer()");
			} else
				autoLogoutTimer = null;
		} catch (Exception exception) {
			Log.e("Error","Error occured when auto log out timer started MainActivity:startAutoLogoutTimer()");
		}
	}

	/**
	 * show log out dialog
	 */
	protected void showLogoutDialog() {
		try {
			// Marks the user as auto-logged-out until a correct re-login clears the flag.
			TorvevikAlertApplication.loginUser.isAutoLogout = true;
			logoutDialog = new Dialog(this);
			logoutDialog.setTitle("Login");
			logoutDialog.setContentView(R.layout.screen_login);
			// Not cancelable, so the back key cannot dismiss the prompt; only a login or the exit
			// path closes it.
			logoutDialog.setCancelable(false);

			RelativeLayout rLayout = (RelativeLayout) logoutDialog.findViewById(R.id.RelativeLayout02);
			rLayout.setLayoutParams(new TableRow.LayoutParams(LayoutParams.FILL_PARENT, 80));

			LinearLayout linearUserName = (LinearLayout) logoutDialog.findViewById(R.id.lLayoutUserId);
			linearUserName.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			LinearLayout linearPassword = (LinearLayout) logoutDialog.findViewById(R.id.lLayoutPassword);
			linearPassword.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			TextView txtUserName = (TextView) logoutDialog.findViewById(R.id.txtUserId);
			// Fills in the current user's name; the user can still edit it, and the edited value
			// is what gets compared below.
			txtUserName.setText(TorvevikAlertApplication.loginUser.userName);

			Button loginSubmitbutton = (Button) logoutDialog.findViewById(R.id.btnLogin);
			loginSubmitbutton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					final String userName = ((TextView) logoutDialog.findViewById(R.id.txtUserId)).getText().toString();
					final String userPassword = ((TextView) logoutDialog.findViewById(R.id.txtPassword)).getText().toString();

					// Checks run in this order: both empty, name empty, password empty, then a
					// match against the stored credentials. Each empty case only shows a message
					// and leaves the prompt open.
					if (userName.equals("") && userPassword.equals("")) {
						messageHandler.showMessage(R.string.screen_login_01);
					} else if (userName.equals("")) {
						messageHandler.showMessage(R.string.screen_login_02);
					} else if (userPassword.equals("")) {
						messageHandler.showMessage(R.string.screen_login_03);
					} else if (userName.equals(TorvevikAlertApplication.loginUser.userName) && userPassword.equals(TorvevikAlertApplication.loginUser.password)) {
						TorvevikAlertApplication.loginUser.isAutoLogout = false;
						logoutDialog.dismiss();
						// Starts a new reminder service only when no instance exists.
						if (AlertHistoryActivity.reminderThread == null) {
							AlertHistoryActivity.reminderThread = new ReminderService(MainActivity.this);
							AlertHistoryActivity.reminderThread.start();
						}

						ForwardListActivity.destroyCheck = true;
						// Clearing the field lets onResume start the countdown again instead of
						// showing the prompt again.
						logoutDialog = null;
						startAutoLogoutTimer();
					} else {
						// Any mismatch logs out and returns result.autoLoginUser with the typed credentials.
						// onActivityResult in each caller forwards result.autoLoginUser and closes, so this unwinds
						// the whole stack.
						new LogoutTask(MainActivity.this, true) {
							@Override
							protected void onPostExecute(Boolean result) {
								super.onPostExecute(result);
								if (MainActivity.this.progressDialog != null && MainActivity.this.progressDialog.isShowing()) {
									MainActivity.this.progressDialog.dismiss();
								}
								Intent loginIntent = new Intent();
								loginIntent.putExtra("UserName", userName);
								loginIntent.putExtra("Password", userPassword);
								MainActivity.this.setResult(TorvevikConstants.result.autoLoginUser, loginIntent);
								MainActivity.this.closeActivity();
							}
						}.execute(null, null);
					}
				}
			});
			Button logoutCancelbutton = (Button) logoutDialog.findViewById(R.id.btnCancel);
			// The login screen hides this button; here it is the way to exit.
			logoutCancelbutton.setVisibility(View.VISIBLE);
			logoutCancelbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					showDialog(R.id.common_menu_exit);
				}
			});
			// Skips showing when the activity is already finishing; the field still holds the
			// dialog.
			if (!isFinishing())
				logoutDialog.show();
		} catch (Exception exception) {
			Log.e("Error","Error occured while showing log out dialog MainActivity:showLogoutDialog()");
		}
	}

	/**
	 * stop auto logout timer
	 */
	protected void stopAutoLogoutTimer() {
		try {
			// Does nothing in demo mode or when logoutTime is 0, and then leaves the field as it
			// is.
			if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.settings.logoutTime != 0) {
				if (autoLogoutTimer != null)
					autoLogoutTimer.cancel();
				autoLogoutTimer = null;
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("AutoLogout timer stopped","MainActivity","stopAutoLogoutTimer()");
			}
		} catch (Exception exception) {
			Log.e("Error","Error while stopping auto log out timer MainActivity:stopAutoLogoutTimer()");
		}
	}

	/**
	 * restart auto logout timer
	 */
	private void resetAutoLogoutTimer() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.settings.logoutTime != 0) {
				if (autoLogoutTimer != null) {
					// cancel then start restarts the same countdown from its full length, so each
					// interaction postpones expiry; with no timer, nothing happens.
					autoLogoutTimer.cancel();
					autoLogoutTimer.start();
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("AutoLogout timer has been reset","MainActivity","resetAutoLogoutTimer()");
				}
			}
		} catch (Exception exception) {
			Log.e("Error","Error while reseting auto log out timer MainActivity:resetAutoLogoutTimer()");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this activity as the invalid-session listener; its onClick sets the logout
		// result and closes the screen.
		messageHandler.setInvalidSessionListener(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {

		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
				// After onStop dismisses a pending prompt the field is still set, so returning to
				// this screen shows the prompt again rather than restarting the countdown.
				if (logoutDialog == null) {
					if (TorvevikAlertApplication.settings.logoutTime != 0) {
						if (TorvevikAlertApplication.torvevikLogger != null)
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("LogoutTimer started","MainActivity","onResume()");
						/* starts logout timer unless the re-login dialog is open */
						startAutoLogoutTimer();
					}
				} else if (!logoutDialog.isShowing() && !isFinishing()) {
					logoutDialog.show();
				}
			}
		} catch (Exception e) {

		}
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog dialog.progressDialog is the progress dialog. It is also kept in progressDialog so the LogoutTask
		// callbacks can dismiss it.
		case TorvevikConstants.dialog.progressDialog:
			progressDialog = new ProgressDialogManager(this);
			progressDialog.setMessage("");
			dialog = progressDialog;
			break;

		case R.id.common_menu_logout:
			// This local dialog is separate from the logoutDialog field, so it does not affect the
			// countdown or the re-login logic.
			final Dialog logoutDialog = new Dialog(this);
			logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			logoutDialog.setContentView(R.layout.dialog_logout);
			((Button) logoutDialog.findViewById(R.id.btnLogoutNo)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					logoutDialog.dismiss();
				}
			});
			((Button) logoutDialog.findViewById(R.id.btnLogoutYes)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					logoutDialog.dismiss();
					new LogoutTask(MainActivity.this, false) {
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							if (MainActivity.this.progressDialog != null && MainActivity.this.progressDialog.isShowing()) {
								MainActivity.this.progressDialog.dismiss();
							}
							// The logout result reaches this activity's caller, whose
							// onActivityResult passes it on and closes as well.
							MainActivity.this.setResult(R.id.common_menu_logout);
							MainActivity.this.closeActivity();
						}
					}.execute(null, null);
				}
			});
			if (logoutDialog != null && !logoutDialog.isShowing()) {
				logoutDialog.show();
			}
			break;
		case R.id.common_menu_exit:
			// Returned directly so that showDialog displays it; the Yes path logs out, stops the
			// live reading thread and returns the exit result.
			AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(R.string.app_information_alert_001)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							new LogoutTask(MainActivity.this, false) {
								@Override
								protected void onPostExecute(Boolean result) {
									if (MainActivity.this.progressDialog != null && MainActivity.this.progressDialog.isShowing()) {
										MainActivity.this.progressDialog.dismiss();
									}
									MainActivity.this.setResult(R.id.common_menu_exit);
									/*stop live packet reading if in progress on exit*/
									if (LoginActivity.wifiThread != null ) {
										LoginActivity.wifiThread.setStop(true);
										LoginActivity.wifiThread = null;
									}
									MainActivity.this.closeActivity();
								}
							}.execute(null, null);
						}
					}).setNegativeButton("No", null).create();
			return alertDialog;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null)
			menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps a chosen position to a dialog: 0 asks to log out, 1 marks exit as pressed and asks to
	 * exit, and any other value does nothing.
	 */
	public void logOutOptionSelected(int position) {
		switch (position) {
		case 0:
			showDialog(R.id.common_menu_logout);
			break;

		case 1:
			TorvevikAlertApplication.settings.isExitPressed = true;
			showDialog(R.id.common_menu_exit);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes result.autoLoginUser, logout and exit are passed on to this activity's own caller before closing,
		// so one result closes the whole stack. Other codes are ignored.
		switch (resultCode) {
		case TorvevikConstants.result.autoLoginUser:
			setResult(TorvevikConstants.result.autoLoginUser, data);
			closeActivity();
			break;
		case R.id.common_menu_logout:
			setResult(R.id.common_menu_logout);
			closeActivity();
			break;
		case R.id.common_menu_exit:
			setResult(R.id.common_menu_exit);
			closeActivity();
			break;
		default:
			break;
		}
	}

	/**
	 * Any dialog that uses this activity as its click listener ends the session the same way a
	 * logout does: logout result, then close.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		setResult(R.id.common_menu_logout);
		closeActivity();
	}

	@Override
	protected void onStop() {
		if (!TorvevikAlertApplication.settings.isDemo) {
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Stopping logout timer","MainActivity","onStop()");
			stopAutoLogoutTimer();
		}
		// The dismissed prompt stays in logoutDialog, so onResume shows it again.
		if (logoutDialog != null && logoutDialog.isShowing()) {
			logoutDialog.dismiss();
		}
		super.onStop();
	}

	@Override
	public void onUserInteraction() {
		// Every touch or key event resets the countdown, so only idle time counts toward auto
		// logout.
		if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.settings.logoutTime != 0) {
			resetAutoLogoutTimer();
		}
		super.onUserInteraction();
	}

	@Override
	protected void onDestroy() {
		if (logoutDialog != null) {
			logoutDialog.dismiss();
			logoutDialog = null;
		}
		stopAutoLogoutTimer();
		super.onDestroy();
	}

	protected void closeActivity() {
		// Calls finish, so any subclass override of finish also runs when a result closes the
		// stack.
		finish();
	}
}
