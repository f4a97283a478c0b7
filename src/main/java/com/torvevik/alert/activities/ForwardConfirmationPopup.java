/*
 * Asks the user to accept or decline a forwarding request and reports the choice to the server.
 * Each button broadcasts DELETE_ALERT, and then an AsyncTask shows the progress dialog, sends the
 * captured request value with "Accept" or "Decline" through WSClient, and branches on the returned
 * text in onPostExecute. An accepted request is followed by a second call that updates the forward
 * details before the activity finishes. A dim screen wake lock is taken in onResume and released
 * by releaseFull, which the timeout timer, onPause and finish all call. Timeouts, and failed
 * accepts, are shown in a non-cancelable message dialog whose OK button finishes the activity.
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
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ForwardConfirmationPopup extends MainActivity {
	/**
	 * Cleared in onCreate and checked in onResume, so if other code sets it true before this
	 * activity resumes, the popup finishes instead of taking the wake lock.
	 */
	public static boolean close = false;
	public static boolean isNewAlert = false;
	public static boolean isReminderAlert = false;
	public static boolean checkReminderAlert = false;
	public static AlertInfo selectedAlert = null;
	public static String alertTime;
	public static String alertColor;
	public static String remiderText;
	private Button btnYes;
	private PowerManager.WakeLock mWakeLock = null;
	public String textmsg = "";
	public boolean isTimerExpired = false;

	/**
	 * Not assigned in this class; ForwardPopupActivity compares it with "accept", ignoring case,
	 * to decide whether to flag a logout.
	 */
	public static String task = "";
	public static String userId = "";
	/**
	 * Static, so the newest instance's intent extra replaces it. Each instance keeps its own copy
	 * in onCreate, and both the accept/decline request and the detail update send that copy.
	 */
	public static String value = "";
	private Button btnNo;
	
	private Dialog messageDialog = null;
	/**
	 * Timer from the latest handleTimeout call, kept so that onPause can cancel a pending release
	 * before it releases the lock itself.
	 */
	private Timer timeoutTimer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_forward_confirmation);
	
		// Set Title
		TextView title = (TextView) findViewById(R.id.forwardConfirmTitle);

		title.setText("Forwarding");

		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Forward confirmation dialog", "ForwardConfirmationPopup",
				"onCreate()");

		close = false;
		btnYes = (Button) findViewById(R.id.btnforwardCofirmYes);
		
		btnNo = (Button) findViewById(R.id.btnforwardCofirmNo);

		// Requires the intent to carry an "infomsg" extra, because toLowerCase on a missing extra
		// throws; onResume shows the lowercased text.
		this.textmsg = getIntent().getStringExtra("infomsg").toLowerCase(Locale.getDefault());
		value = getIntent().getStringExtra("value");
		final String requestValue = value;

		btnYes.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {

				// Both buttons broadcast DELETE_ALERT before contacting the server, so the alert
				// is cleared even if the request then times out or fails.
				Intent intent = new Intent();
				intent.setAction("com.torvevik.alert.DELETE_ALERT");
				if (intent != null)
					sendBroadcast(intent);

				new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPreExecute() {
						// Dialog dialog.progressDialog stays up until onPostExecute dismisses it, unless the user
						// cancelled it first.
						showDialog(TorvevikConstants.dialog.progressDialog);
						progressDialog.setMessage("Updating status...");
					}

					@Override
					protected String doInBackground(Void... params) {
						Log.d("notification", "Forward accepted, calling SendForwardingRequestAsync");
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("Forward accepted, calling SendForwardingRequestAsync service",
								"ForwardConfirmationPopup", "onCreate()");
						WSClient wsClient = new WSClient(ForwardConfirmationPopup.this);
						// Runs off the main thread, and the status string it returns picks the
						// branch in onPostExecute.
						String retVal = wsClient.sendForwardingRequestAsync(requestValue,
								"Accept");
						return retVal;
					}

					protected void onPostExecute(String response) {
						Log.d("notification", "SendForwardingRequestAsync called, Response=" + response);

						// If the user cancelled the progress dialog while the request ran, the
						// result is ignored and the activity is closed through closeActivity.
						if (progressDialog.isCancel && progressDialog != null) {
							closeActivity();
						} else {
							dismissDialog(TorvevikConstants.dialog.progressDialog);
							if (response != null) {
								// The dialog shows the response without its first eight
								// characters, so the response must be at least eight characters
								// long; for example, "TIMEOUT:Server busy" shows "Server busy".
								if (response.contains("TIMEOUT")) {
									TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forward Accept updation timeout",
											"ForwardConfirmationPopup", "onCreate():onPostExecute()");
									String errorMessage = response.substring(8);
									showMessageDialog(errorMessage);
								} else if (response.contains("SUCCESS")) {
									TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forward Accept updated successfully",
											"ForwardConfirmationPopup", "onCreate():onPostExecute()");
									// A successful accept chains a second request, and the
									// activity finishes only after that request returns.
									updateForwardingDetails();
								}
								else {
									showMessageDialog("Forwarding has been failed");
									TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forward Accept updatation failed",
											"ForwardConfirmationPopup", "onCreate():onPostExecute()");
								}
							} else {
								// A null response is only logged, so the popup stays open and the
								// user can press a button again.
								TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forward Accept updatation failed Response="
										+ response, "ForwardConfirmationPopup", "onCreate():onPostExecute()");
							}
						}
					}

					public void updateForwardingDetails() {
						new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								String sResponse = null;

								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Updating forward details value=" + requestValue,
										"ForwardConfirmationPopup", "updateForwardingDetails()");
								WSClient wsClient = new WSClient(getApplicationContext());
								// Sends the same captured value as the accept request.
								sResponse = wsClient.doGetUpdateForwardDetail(requestValue);

								return sResponse;
							}
							@Override
							protected void onPostExecute(String sResponse) {
								// Finishes whatever the response is, including null; the response
								// is only logged.
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Forwarding updated successfully value=" + sResponse,
										"ForwardConfirmationPopup", "updateForwardingDetails()");
								//close.
								finish();
							}
						}.execute(null, null);
					}
				}.execute(null, null);
			
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent();
				intent.setAction("com.torvevik.alert.DELETE_ALERT");
				if (intent != null)
					sendBroadcast(intent);

				new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPreExecute() {

						showDialog(TorvevikConstants.dialog.progressDialog);
						progressDialog.setMessage("Updating status...");
					}

					@Override
					protected String doInBackground(Void... params) {
						
						TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forward Cancelled, calling SendForwardingRequestAsync service",
								"ForwardConfirmationPopup", "onCreate()");
						WSClient wsClient = new WSClient(ForwardConfirmationPopup.this);
						String retVal = wsClient.sendForwardingRequestAsync(requestValue,
								"Decline");

						return retVal;
					}

					protected void onPostExecute(String response) {

						if (progressDialog.isCancel && progressDialog != null) {
							closeActivity();
						} else {
							dismissDialog(TorvevikConstants.dialog.progressDialog);

							if (response != null) {
								// Unlike the accept path, every non-timeout response here finishes
								// the activity, failures included, while a null response leaves
								// the popup open.
								if (response.contains("TIMEOUT")) {
									String errorMessage = response.substring(8);
									showMessageDialog(errorMessage);
								} else {
									finish();
								}

							}
						}
					}
				}.execute(null, null);

			}
		});
	}

	/**
	 * The null check keeps repeated onResume calls from stacking locks, and a new timeout is
	 * scheduled only when a new lock is created, even if creating it threw. The lock is not
	 * reference counted, so one release frees it however many times acquire ran.
	 */
	private synchronized void acquireFull() {
		
		if (mWakeLock == null) {
			PowerManager mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// A dim screen lock combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the
			// lock is taken, so the popup can be seen on a sleeping device.
			int flags = PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP;
			try {
				mWakeLock = mPm.newWakeLock(flags,
						"AlertHistory.full");
				mWakeLock.setReferenceCounted(false);
				mWakeLock.acquire();
				Log.d("wakelock", "Power lock acquired ForwardConfirmationPopup:acquireFull()");
			} catch (Exception ex) {
				Log.e("wakelock",
						"Exception while aquiring wake lock in ForwardConfirmationPopup.");
			}
			handleTimeout();
		}
	}

	/**
	 * Schedules a one-shot release after settings.screenTime seconds; for example, 30 gives a
	 * delay of 30000 ms. The task runs on the timer's own thread, and cancelling the timer
	 * afterwards ends that thread.
	 */
	public void handleTimeout() {

		// handled timeout for canceling wakelock
		final Timer timer = new Timer();
		timeoutTimer = timer;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.d("wakelock", "ForwardConfirmationPopup:handleTimeout()");
				
				releaseFull();
				
				timer.cancel();
			}
		};
		timer.schedule(task, TorvevikAlertApplication.settings.screenTime * 1000);
	}
	

	/**
	 * Synchronized because the timer thread and the UI thread can both call it; it releases only a
	 * held lock and then clears the field, so the next acquireFull creates a fresh lock.
	 */
	public synchronized void releaseFull() {
		try {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				try{
					mWakeLock.release();
					Log.d("wakelock", "Powerlock released ForwardConfirmationPopup :releaseFull()");
				}catch (Exception ex) {
					Log.e("wakelock","Exception while releasing power lock in Forward Confirmation Activity");
				}
				mWakeLock = null;
			}
		} catch (Exception e) {
			Log.e("Error", "Exception while releasing Power Lock in Forward Confirmation Screen");
		}
	}

	/**
	 * Dismiss the message dialog, release the wake lock and finish the activity.
	 */
	@Override
	public void finish() {
		try {
			// The message dialog is dismissed first so that it does not outlive the activity's
			// window.
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
	
			releaseFull();
			super.finish();
		} catch (Exception e) {
			if(e!=null)
				Log.e("Error","Exception while finishing ForwardConfirmation Screen "+e.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses bypass the superclass handler, so the user has to answer with one of the
		// buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		try {

			TextView message = (TextView) findViewById(R.id.forwardConfirmMessage);
			
			// The text captured in onCreate is set again on every resume.
			message.setText(textmsg);
			
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Forward confirmation message=" + textmsg, "ForwardConfirmationPopup",
					"onResume()");

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// finish also releases any held lock, and no new lock is taken.
		if (close) {
			finish();
		} else {
			acquireFull();
		}
		super.onResume();

	}

	@Override
	protected void onPause() {
		// The pending timer is cancelled first so that a stale release cannot fire after the next
		// resume has acquired a new lock.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		releaseFull();
		super.onPause();
	}
	
	
	
	
	public void initUI() {

	}

	public void showMessageDialog(String message){
		
		// Only one message dialog exists at a time, so a dialog that is showing is replaced.
		if(messageDialog != null && messageDialog.isShowing()){
			messageDialog.dismiss();
			messageDialog = null;
		}

		// Custom Alert
		messageDialog = new Dialog(ForwardConfirmationPopup.this);
		messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		messageDialog.setContentView(R.layout.dialog_forward_logout_message);

		TextView txtMessage = (TextView) messageDialog.findViewById(R.id.txtMessage);
		txtMessage.setText(message+"");
		
		Button messageOk = (Button) messageDialog.findViewById(R.id.messageOk);
		messageOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				messageDialog.dismiss();
					finish();
			}
		});
		
		// Not cancelable, so OK is the only way out, and it always finishes the activity.
		messageDialog.setCancelable(false);
		
		// Skipped while the activity is finishing, since the dialog would belong to a closing
		// window.
		if(!isFinishing())
			messageDialog.show();
		
	}

}
