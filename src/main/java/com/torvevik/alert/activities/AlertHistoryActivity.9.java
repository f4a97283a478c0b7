package com.torvevik.alert.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.AdapterView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.TorvevikAlertUtils;

/**
 * Listens for item clicks and media playback completion. Holds the alert-refresh thread, the
 * network receiver and the two status-upload tasks below.
 */
public class AlertHistoryActivity extends MainActivity implements AdapterView.OnItemClickListener,
		MediaPlayer.OnCompletionListener {
	/**
	 * The current-alert upload task writes its result onto whatever this refers to when the task
	 * finishes, so it must not be null by then.
	 */
	public AlertInfo currentAlert = null;
	/**
	 * Same rule for the plain upload task: it marks this object, not the alert whose id it sent.
	 */
	public AlertInfo myAlert = null;

	// Periodically refreshes the list of unacknowledged alerts
	public class RefreshUnAckAlertListThread extends Thread {
		private long refreshTime = 0;
		private boolean isStop = false;
		private boolean isPause = false;
		private boolean isNetworkError = false;
		/**
		 * Starts at 1 and becomes 2 or more only right after a web service call. The network check
		 * below runs only on such passes.
		 */
		private int count = 1;

		public RefreshUnAckAlertListThread() {
			// call the constructor with Thread and give thread name
			super("RefreshAlertListTread");
		}

		public void setNetworkError(boolean isNetError) {
			this.isNetworkError = isNetError;
		}

		/**
		 * Checked only at the top of the loop, so a stop takes effect after the current sleep, up
		 * to reminderRefreshTime seconds later.
		 */
		public void setStop(boolean stopped) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshUnAckAlertListThread stopped "+ stopped,"RefreshUnAckAlertListThread","setStop()");
			isStop = stopped;
		}

		public void setPause(boolean paused) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshUnAckAlertListThread paused "+paused,"RefreshUnAckAlertListThread","setPuase()");
			isPause = paused;
		}

		@Override
		public void run() {
			try {
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("UnAckAlertListThread started","RefreshUnAckAlertListThread","run()");
				// Starting the clock here delays the first call by one full interval.
				refreshTime = System.currentTimeMillis();

				// Only setStop ends this loop. Interrupts and other exceptions are logged and the
				// loop goes on.
				while (true) {
					// if thread stop , then simply end the thread run
					if (isStop) {
						break;
					}

					try {
						// While offline, each pass sleeps and skips the call. Connectivity is
						// rechecked every interval until it returns.
						if (isNetworkError && count != 1) {
							boolean isConnected = TorvevikAlertUtils
									.checkNetworkConnection(AlertHistoryActivity.this);
							if (isConnected) {
								isNetworkError = false;
							} else {
								try {
									// The setting is in seconds, so 30 gives a 30000 ms sleep.
									Thread.sleep(TorvevikAlertApplication.settings.reminderRefreshTime * 1000);
								} catch (Exception e) {
									TorvevikAlertApplication.torvevikLogger.writeErrorLog("Network not available sleeping UnAckAlertListThread for reminderRefreshTime="+TorvevikAlertApplication.settings.reminderRefreshTime,"RefreshUnAckAlertListThread","run()",e);
								}
								continue;
							}
						}

						// While paused or before the interval has elapsed, no call is made and the
						// counter goes back to 1.
						if (isPause
								|| System.currentTimeMillis() < refreshTime
										+ TorvevikAlertApplication.settings.reminderRefreshTime
										* 1000) {
							count = 1;
						} else {
							count++;
							// Reset before the call, so the next interval is timed from when the
							// call started.
							refreshTime = System.currentTimeMillis();
							try {
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling UnAcknowledged Alert web service","RefreshUnAckAlertListThread","run()");
								new DownloadUnAcknoledgedAlertTask().execute(null, null);
							} catch (Exception e) {
								TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in calling UnAcknowledged Alert web service","RefreshUnAckAlertListThread","run()",e);
							}
						}

						try {
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("Call to UnAcknowledgedAlert web serivce completed, sleeping for reminderRefreshTime="+TorvevikAlertApplication.settings.reminderRefreshTime,"RefreshUnAckAlertListThread","run()");
							Thread.sleep(TorvevikAlertApplication.settings.reminderRefreshTime * 1000);
						} catch (Exception e) {
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while UnAcknowledgedAlertThread sleeps","RefreshUnAckAlertListThread","run()",e);
						}

					} catch (Exception ex) {
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in UnAcknowledgedAlertThread..1","RefreshUnAckAlertListThread","run()",ex);
					}
				}
			} catch (Exception ex) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in UnAcknowledgedAlertThread..2","RefreshUnAckAlertListThread","run()",ex);	
			}
		}
	}

	public class WiFiStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				// Any state other than "Connected", such as connecting, counts as disconnected and
				// starts the auto-logout timer.
				if (intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {
					Bundle b = intent.getExtras();

					if (b != null) {
						NetworkInfo info = (NetworkInfo) b
								.get(ConnectivityManager.EXTRA_NETWORK_INFO);
						if (info.getState().toString().equalsIgnoreCase(
								"Connected")) {
							Log.d("AutoLog", "Connectivity Manager: Connected ");
							stopAutoLogoutTimer();
						} else {
							Log
									.d("AutoLog",
											"Connectivity Manager: Disconnected ");
							startAutoLogoutTimer();
						}
					}
				} else if (intent.getAction().equals(
						WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					Bundle b = intent.getExtras();

					if (b != null) {
						NetworkInfo info = (NetworkInfo) b
								.get(WifiManager.EXTRA_NETWORK_INFO);
						// A missing network info extra is treated as disconnected.
						if (info != null
								&& info.getState().toString().equalsIgnoreCase(
										"Connected")) {
							Log.d("AutoLog", "WiFi Manager: Connected ");
							stopAutoLogoutTimer();
						} else {
							Log.d("AutoLog", "WiFi Manager: Disconnected ");
							startAutoLogoutTimer();
						}
					}
				} else if (intent.getAction().equals(
						WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					Bundle b = intent.getExtras();

					if (b != null) {
						NetworkInfo info = (NetworkInfo) b
								.get(WifiManager.EXTRA_NETWORK_INFO);
						// If this broadcast carries no network info extra, the auto-logout timer
						// is started.
						if (info != null
								&& info.getState().toString().equalsIgnoreCase(
										"Connected")) {
							Log.d("AutoLog", "WiFi Manager: Connected ");
							stopAutoLogoutTimer();
						} else {
							Log.d("AutoLog", "WiFi Manager: Disconnected ");
							startAutoLogoutTimer();
						}
					}
				}
			} catch (Exception ex) {
				Log.e("AutoLog", "Exception in Wifi Status receiver");
				if(TorvevikAlertApplication.torvevikLogger!=null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in receiving Wifi status for autolog out","AlertHistoryActivity:WiFiStatusReceiver","onReceive()",ex);
			}

		}

	}

	/**
	 * Sends a status change for one alert id to the server.
	 */
	public class UpdateAlertStatusTask extends
			AsyncTask<Void, String, Boolean> {

		private int alertId = 0;
		private String alertStatus = "";

		public UpdateAlertStatusTask(String status, int aId) {
			alertStatus = status;
			alertId = aId;
		}

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling UpdateAlertStatus ","UpdateAlertStatusTask","doInBackground()");
			return new WSClient(AlertHistoryActivity.this)
					.doUpdateAlertStatus(alertStatus, alertId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The outcome is stored on myAlert, whichever alert it refers
			// to by then.
			myAlert.isStatusUpdatedToServer = result;
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert status=" + alertStatus + " on server isUpdated="+ result + " for Alert=" + myAlert.alertId,"UpdateAlertStatusTask","onPostExecute()");
		}
	}
	
	/**
	 * Same upload as UpdateAlertStatusTask, but the result is recorded on currentAlert.
	 */
	public class UpdateCurrentAlertStatusTask extends
		AsyncTask<Void, String, Boolean> {

		private int alertId = 0;
		private String alertStatus = "";

		public UpdateCurrentAlertStatusTask(String status, int aId) {
			alertStatus = status;
			alertId = aId;
		}

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(final Void... params) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling UpdateAlertStatus ","UpdateCurrentAlertStatusTask","doInBackground()");
			return new WSClient(AlertHistoryActivity.this)
					.doUpdateAlertStatus(alertStatus, alertId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// currentAlert must still be non-null when the task completes.
			currentAlert.isStatusUpdatedToServer = result;
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert status=" + alertStatus + " on server isUpdated="+ result + " for Alert=" + alertId,"UpdateCurrentAlertStatusTask","onPostExecute()");
		}
	}

}
