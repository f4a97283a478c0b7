/*
 * Shows a one-button notice about forwarding and keeps the screen awake while it is visible. The
 * title depends on the static bedMessage flag, and onResume reads the body text from
 * AlertHistoryActivity. Pressing View broadcasts DELETE_ALERT, flags a logout if
 * ForwardConfirmationPopup.task is "accept", and finishes the activity. The wake lock is taken on
 * resume and released on pause, on finish, or by a timer, and an identity check ensures that only
 * the latest timer can release it.
 */
package com.torvevik.alert.activities;

import android.content.Context;
import android.content.Intent;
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

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ForwardPopupActivity extends MainActivity {
	public static boolean close = false;
	public static boolean isNewAlert = false;
	public static boolean isReminderAlert = false;
	public static boolean checkReminderAlert = false;
	public static AlertInfo selectedAlert = null;
	public static String alertTime;
	public static String alertColor;
	public static String remiderText;
	private Button viewButton;
	private PowerManager.WakeLock mWakeLock = null;
	private Timer mTimer = null;
	public String textmsg = "";
	/**
	 * One-shot flag set outside this class: when it is true, onCreate titles the popup "Message"
	 * and clears it, so the next popup goes back to "Forwarding".
	 */
	public static boolean bedMessage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.screen_forward_pop_up);

		close = false;
		
		// Set Title
		TextView title = (TextView) findViewById(R.id.txtTitle);

		if(bedMessage){
			title.setText("Message");
			bedMessage = false;
		}else
			title.setText("Forwarding");
			

		viewButton = (Button) findViewById(R.id.btnView);

		// This extra is only logged; the text on screen comes from
		// AlertHistoryActivity.forwardPopMsgString in onResume.
		this.textmsg = getIntent().getStringExtra("infomsg");

		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Forward Pop up with message=" + textmsg, "ForwardPopupActivity",
				"onCreate()");
		viewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

					Intent intent = new Intent();
					intent.setAction("com.torvevik.alert.DELETE_ALERT");
					if (intent != null)
						sendBroadcast(intent);

					// Reads the static task of ForwardConfirmationPopup. If it equals "accept" in
					// any case, the history screen is flagged to log out; the popup finishes
					// either way.
					if (ForwardConfirmationPopup.task.equalsIgnoreCase("accept")) {
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("User has accepted forwarding request, logging out",
								"ForwardPopupActivity", "onCreate()");
						
						AlertHistoryActivity.isLogout = true;
						
					}

					finish();
			}
		});

	}// end OnCreate()
	
	
	
	private synchronized void acquireFull() {

		if (mWakeLock == null) {
			PowerManager mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			int flags = PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP;
			try {
				mWakeLock = mPm.newWakeLock(flags,
						"AlertHistory.full");
				mWakeLock.setReferenceCounted(false);
				mWakeLock.acquire();
				Log.d("wakelock", "Power lock acquired ForwardPopupActivity:acquireFull()");
			} catch (Exception ex) {
				Log.e("wakelock",
						"Exception while aquiring wake lock in ForwardPopupActivity.");
			}
			handleTimeout();
		}
	}

	/**
	 * Each call replaces mTimer, and the task releases the lock only if its own timer is still
	 * current, so a leftover timer from an earlier acquire cannot release a newer lock. The check
	 * holds the same monitor as releaseFull.
	 */
	public void handleTimeout() {

		// handled timeout for canceling wakelock
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.d("wakelock", "ForwardPopupActivity:handleTimeout()");
				synchronized (ForwardPopupActivity.this) {
					if (mTimer == timer) {
						releaseFull();
					}
				}
				timer.cancel();
			}
		};
		mTimer = timer;
		timer.schedule(task, TorvevikAlertApplication.settings.screenTime * 1000);
	}

	/**
	 * Cancels the pending timer first, so no task fires after a manual release. When the task
	 * itself calls this, its own timer is cancelled here, and the second cancel in run has no
	 * further effect.
	 */
	public synchronized void releaseFull() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mWakeLock != null && mWakeLock.isHeld()) {
			try {
				mWakeLock.release();
				Log.d("wakelock", "Powerlock released ForwardPopupActivity :releaseFull()");
			} catch (Exception e) {
				Log.e("Error",
						"Exception while releasing power lock in Forward Popup Activity");
			}
			mWakeLock = null;
		}
	}

	/**
	 * Release the wake lock and finish the activity.
	 */
	@Override
	public void finish() {
		releaseFull();
		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses bypass the superclass handler, so View is the only way to dismiss the
		// popup.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		try {

			TextView message = (TextView) findViewById(R.id.lblMessage);
			// A null forwardPopMsgString throws here and is logged by the general catch, which
			// leaves the layout's own text in place.
			message.setText(AlertHistoryActivity.forwardPopMsgString.toLowerCase(Locale.getDefault()));
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Forward Pop up with message=" + message.getText(),
					"ForwardPopupActivity", "onResume()");

		} catch (NumberFormatException e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("NumberFormat Exception while showing forward pop up ", "ForwardPopupActivity",
					"onResume()", e);
		} catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception showing forward pop up ", "ForwardPopupActivity", "onResume()", e);
		}

		// If close is set before resume, the popup finishes without taking the wake lock.
		if (close) {
			finish();
		} else {
			acquireFull();
		}
		super.onResume();

	}

	@Override
	protected void onPause() {
		releaseFull();
		super.onPause();
	}

}
