/*
 * Asks the user to accept or decline a shift handover and reports the answer to the server. The
 * intent's "infomsg" extra is shown as the prompt in onResume. Its "value" extra is what both
 * buttons send through WSClient, each after broadcasting DELETE_ALERT. On a SUCCESS reply,
 * accepting sends a second HANDOVER_ACCEPT request and then finishes, while a decline finishes on
 * any non-timeout reply; timeout and accept-failure replies go to a message dialog whose OK button
 * finishes. While the popup is resumed, a screen wake lock keeps the display on until a timer,
 * onPause or finish releases it, and the back key cannot dismiss the popup.
 */
package com.torvevik.alert.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.Timer;
import java.util.TimerTask;

public class ShiftHandoverConfirmationPopup extends MainActivity {

	/**
	 * Static so other code can ask this popup to close. onCreate resets it, and while it is true
	 * onResume finishes instead of acquiring the wake lock.
	 */
	public static boolean close = false;
	public static boolean isNewAlert = false;
	public static boolean isReminderAlert = false;
	public static boolean checkReminderAlert = false;
	public static AlertInfo selectedAlert = null;
	public static String task = "";
	public static String userId = "";
	public static String alertTime;
	public static String alertColor;
	public static String remiderText;
	private Button btnYes = null;
	private Button btnNo = null;

	/**
	 * Non-reference-counted wake lock, held from onResume until the timeout, onPause or finish. It
	 * is null when not held.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	public String textmsg = "";
	public boolean isTimerExpired = false;

	private Dialog messageDialog = null;

	/**
	 * Timer belonging to the current wake lock. It is replaced on each acquire and cleared by
	 * releaseFull, which is how a stale timer task recognises that it is out of date.
	 */
	private Timer mTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_handover_confirmation);

		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Handover confirmation dialog",
				"ShiftHandoverConfirmationPopup", "onCreate()");
		close = false;
		
		btnYes = (Button) findViewById(R.id.btnhandoverCofirmYes);
		btnNo = (Button) findViewById(R.id.btnHandoverCofirmNo);

		textmsg = getIntent().getStringExtra("infomsg");
		// Final so the background tasks can capture it. It is sent unchanged to the server for the
		// accept, the follow-up accept and the decline.
		final String value = getIntent().getStringExtra("value");

		btnYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				// Sent before the server call, so it goes out even when the request later fails or
				// times out.
				intent.setAction("com.torvevik.alert.DELETE_ALERT");
				if (intent != null) {
					sendBroadcast(intent);
				}
				new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPreExecute() {
						showDialog(TorvevikConstants.dialog.progressDialog);
						progressDialog.setMessage("Updating status...");
					}

					@Override
					protected String doInBackground(Void... params) {
						Log.d("notification", "Updating handover acceptance on server value=" + value);
						TorvevikAlertApplication.torvevikLogger.writeInfoLog(
								"Handover Accepted, calling processRequestAsync service",
								"ShiftHandoverConfirmationPopup", "onCreate()");
						// Runs off the UI thread. onPostExecute classifies the reply string with
						// contains checks, not by parsing it.
						return new WSClient(ShiftHandoverConfirmationPopup.this).processRequestAsync(value,
								"HANDOVER_ACCEPT");
					}

					@Override
					protected void onPostExecute(String result) {
						Log.d("notification", "Handover accepted successfully response=" + result);
						// If the progress dialog was cancelled, the reply is ignored and
						// closeActivity runs instead.
						if (progressDialog.isCancel && progressDialog != null) {
							closeActivity();
						} else {
							dismissDialog(TorvevikConstants.dialog.progressDialog);
							// A null reply only dismisses the progress dialog, so the popup stays
							// open with both buttons usable.
							if (result != null) {
								if (result.contains("HANDOVER_TIMEOUT")) {
									TorvevikAlertApplication.torvevikLogger.writeDebugLog(
											"Handover accept updation timeout",
											"ShiftHandoverConfirmationPopup", "onCreate()");
									// Drops the first 17 characters: the 16-character
									// HANDOVER_TIMEOUT tag plus one separator. For example, a
									// reply of HANDOVER_TIMEOUT:Expired shows Expired, which
									// relies on the reply starting with the tag.
									String message = result.substring(17);

									showMessageDialog(message);

								} else if (result.contains("SUCCESS")) {
									TorvevikAlertApplication.torvevikLogger.writeDebugLog(
											"Handover accept updated successfully",
											"ShiftHandoverConfirmationPopup", "onCreate()");
									// Handover Accept request updated on server,
									// so update the shift handover details
									updateShiftHandoverDetails();

								} else {
									showMessageDialog("Handover has been failed");
									TorvevikAlertApplication.torvevikLogger.writeInfoLog(
											"Handover accept updatation failed", "ForwardConfirmationPopup",
											"onCreate():onPostExecute()");
									// showMessageDialog has just shown the dialog unless the
									// activity is finishing, so this finish normally waits for the
									// user's OK.
									if (messageDialog == null || !messageDialog.isShowing()) {
										finish();
									}
								}
							}
						}
					}

					// Issues a second HANDOVER_ACCEPT with the same value, without a progress
					// dialog. It logs the reply and finishes once the request returns, whatever
					// the reply says.
					private void updateShiftHandoverDetails() {
						new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								Log.d("notification", "Updating shift handover on server value=" + value);
								TorvevikAlertApplication.torvevikLogger.writeDebugLog(
										"Handover accept updated successfully",
										"ShiftHandoverConfirmationPopup", "onCreate()");
								return new WSClient(getApplicationContext()).processRequestAsync(value,
										"HANDOVER_ACCEPT");
							};

							@Override
							protected void onPostExecute(String result) {
								Log.d("notification",
										"Shift handover has been updated successfully on server response="
												+ result);
								TorvevikAlertApplication.torvevikLogger.writeDebugLog(
										"Handover accept updated successfully",
										"ShiftHandoverConfirmationPopup", "onCreate()");

								finish();
							};

						}.execute(new Void[] { null, null });
					}
				}.execute(new Void[] { null, null });
			}
		});

		btnNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setAction("com.torvevik.alert.DELETE_ALERT");
				if (intent != null) {
					sendBroadcast(intent);
				}
				
				new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPreExecute() {
						showDialog(TorvevikConstants.dialog.progressDialog);
						progressDialog.setMessage("Updating status...");
					}

					@Override
					protected String doInBackground(Void... params) {

						TorvevikAlertApplication.torvevikLogger.writeInfoLog("Handover request declined",
								"ShiftHandoverConfirmationPopup", "onCreate()");
						return new WSClient(ShiftHandoverConfirmationPopup.this).processRequestAsync(value,
								"HANDOVER_DECLINE");
					}

					@Override
					protected void onPostExecute(String result) {

						if (progressDialog.isCancel && progressDialog != null) {
							closeActivity();
						} else {
							dismissDialog(TorvevikConstants.dialog.progressDialog);
							if (result != null) {
								if (result.contains("HANDOVER_TIMEOUT")) {
									TorvevikAlertApplication.torvevikLogger.writeDebugLog(
											"Declined handover request updatation timeout ",
											"ShiftHandoverConfirmationPopup", "onCreate()");
									// Same 17-character split as on the accept path.
									String message = result.substring(17);

									showMessageDialog(message);

								} else {
									// Any other non-null decline reply closes the popup without a
									// message.
									finish();
								}
							}
						}
					}
				}.execute(new Void[] { null, null });
			}
		});
	}

	/**
	 * Synchronized with releaseFull and the timer task, which run on different threads. Only a
	 * call made while no lock is held creates the lock and starts the timeout. A repeat call while
	 * the lock is held does nothing, so the timer is not restarted.
	 */
	private synchronized void acquireFull() {
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Power lock acquired", "ShiftHandoverConfirmationPopup",
				"acquireFull()");
		if (mWakeLock == null) {

			PowerManager mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			// SCREEN_DIM_WAKE_LOCK keeps the screen on (dimmed), and ACQUIRE_CAUSES_WAKEUP turns
			// the screen on at acquire.
			int flags = PowerManager.SCREEN_DIM_WAKE_LOCK;
			flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
			try {
				mWakeLock = mPm.newWakeLock(flags, "AlertHistory.full");
				// Not reference-counted, so a single release frees it however many times acquire
				// ran.
				mWakeLock.setReferenceCounted(false);
				mWakeLock.acquire();
				Log.d("wakelock", "Power lock acquired ShiftHandoverConfirmationPopup:acquireFull()");
			} catch (Exception e) {
				Log.e("wakelock", "Exception while aquiring wake lock in ShiftHandoverConfirmationPopup.");
			}
			// Runs even if acquiring threw, so there is still a timer for releaseFull to cancel.
			handleTimeout();
		}
	}

	/**
	 * Schedules a one-shot release after settings.screenTime seconds; for example, 30 becomes a
	 * 30000 ms delay. The task cancels its own timer afterwards so the timer thread ends.
	 */
	public void handleTimeout() {
		final Timer timer = new Timer();
		mTimer = timer;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.d("wakelock", "ShiftHandoverConfirmation:handleTimeout()");
				synchronized (ShiftHandoverConfirmationPopup.this) {
					// Identity check: if releaseFull has cleared mTimer, or a later acquire has
					// replaced it, this older task leaves the current lock alone.
					if (mTimer == timer) {
						releaseFull();
					}
				}
				timer.cancel();
			}
		};

		// Time out is taken from settings (in seconds)
		timer.schedule(task, ((TorvevikAlertApplication.settings.screenTime) * 1000));
	}

	/**
	 * Both fields are nulled, so any call after the first (from onPause, finish or the timer) does
	 * nothing. Exceptions from release are logged and swallowed.
	 */
	public synchronized void releaseFull() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mWakeLock != null) {
			try {
				mWakeLock.release();
				Log.d("wakelock", "Powerlock released ShiftHandoverConfirmation :releaseFull()");
			} catch (Exception e) {
				Log.e("Error", "Exception in releasing power lock in ShiftHandoverConfirmation");
			}
			mWakeLock = null;
		}
	}

	@Override
	public void finish() {
		// Releasing before super.finish frees the screen lock on every close path that goes
		// through finish.
		releaseFull();
		super.finish();
	}

	/**
	 * For the back key this returns false without calling super, so the framework's default back
	 * handling, which would close the popup, never starts.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Disable back button
		return (keyCode == KeyEvent.KEYCODE_BACK) ? false : super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {

		try {
			// The prompt text is set here rather than in onCreate, so it is reapplied each time
			// the popup resumes.
			TextView message = (TextView) findViewById(R.id.handoverConfirmMessage);

			message.setText(textmsg);
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Handover confirmation message=" + textmsg,
					"ShiftHandoverConfirmationPouup", "onResume()");
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A close requested elsewhere finishes the popup here rather than waking the screen.
		if (close) {
			finish();
		} else {
			acquireFull();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Leaving the screen drops the lock and cancels its timer. The next onResume acquires a
		// fresh lock.
		releaseFull();
		super.onPause();

	}

	public void showMessageDialog(String message) {

		// Only one message dialog is kept at a time, so a showing one is dismissed before it is
		// replaced.
		if (messageDialog != null && messageDialog.isShowing()) {
			messageDialog.dismiss();
			messageDialog = null;
		}
		messageDialog = new Dialog(this);
		messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		messageDialog.setContentView(R.layout.dialog_forward_logout_message);
		((TextView) messageDialog.findViewById(R.id.txtMessage)).setText("" + message);
		((Button) messageDialog.findViewById(R.id.messageOk)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				messageDialog.dismiss();

				// The dialog is not cancelable, so OK is the only way to close it, and closing it
				// this way also finishes the popup.
				finish();
			}
		});
		messageDialog.setCancelable(false);

		// Skipped when the activity is already finishing, since its window is going away.
		if (!ShiftHandoverConfirmationPopup.this.isFinishing()) {
			messageDialog.show();
		}

	}

}
