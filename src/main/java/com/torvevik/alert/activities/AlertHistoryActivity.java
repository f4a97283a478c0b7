package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.services.ReminderService;
import com.torvevik.alert.util.CaptureUncaughtException;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;
import com.torvevik.alert.util.SegmentedRadioGroup;
import com.torvevik.alert.util.torveVikLogger;

import java.util.ArrayList;

/**
 * Alert history screen. It keeps much of its state in static fields that other components read and
 * write, so those values outlive any single instance of this activity.
 */
public class AlertHistoryActivity extends MainActivity implements
		AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener {

	Intent pushServiceIntent;

	public static ListView alertHistoryView = null;

	public static AlertHistoryAdapter alertListAdapter = null;

	public static ArrayList<AlertInfo> reminderList = null;

	public static boolean refreshScreen = false;

	public static ArrayList<Integer> displayReminder = new ArrayList<Integer>();

	public static boolean isViewUnread = false;

	public static PushReceiver pushReceiver = null;

	public static boolean isPlayRingtone = false;

	public static RefreshAlertListThread refreshAlertListThread = null;
	public static ReminderService reminderThread = null;

	public static AlertInfo selectedAlert = null;
	public static AlertInfo reminderAlert = null;

	public static boolean ispopup = false;
	public static boolean isnotification = false;
	public static Context applicationContext = null;
	public static boolean mynotification = false;

	public static boolean isAPSwitched = false;
	public static boolean statusCheck = true;

	public static RefreshNetworkThread refreshNetworkThread = null;

	public static boolean onHistoryScreen = true;
	public static String ackBedsList = "";
	public static RefreshUnAckAlertListThread refreshUnAckAlertListThread = null;
	public static MyNetworkMonitor wifiMonitor = null;
	public static boolean isAlertVisible = false;
	public static boolean isPopUpCancelPressed = false;
	public static boolean isDeviceForwarded = false;
	public static String forwardPopMsgString = "";
	public static boolean isLogout = false;
	public static boolean isNetworkErrorTonePlayed = false;
	public static int networkErrorCount = 0;
	public static String lastConnectedBSSID = "";
	public static boolean isSessionExpired = false;
	private static boolean colorFlag = true;
	public static AlertInfo alertNext = null;
	public static AlertInfo alertPrev = null;
	public static int maxVisibleAlerts = 0;

	public static AudioManager audioManager = null;

	public static PopUpThread mythread = null;
	public static Intent popUpIntent = null;
	public static boolean failLogin = false;

	public static CountDownTimer autoLogoutTimer = null;

	public static WiFiStatusReceiver wifiReceiver = null;

	public static boolean showPatientHistory = false;

	public static String bedName = "";

	public MediaPlayer player;
	private int alertCount = 0;
	private int noOfAlertToDownload = -1;
	private AlertInfo firstreminderAlert = null;
	private AlertDialog alert = null;
	private int forResumePatientCount = 0;
	public ImageView imgStatus = null;
	private DownloadAlertTask downloadAlertListTask = null;
	private int batteryLevel = -1;
	private boolean isBattaryLevelShown = false;
	private Intent batteryStatus = null;
	private BroadcastReceiver batteryLevelReceiver = null;
	public AlertInfo myAlert = null;
	public AlertInfo currentAlert = null;
	public SegmentedRadioGroup segmentText = null;
	public Button radioAll = null;
	public Button radioUnread = null;
	public ImageButton menu = null;
	public ImageButton ibAlertNumber = null;
	public LinearLayout buttonFooter = null;
	public Button next = null;
	public Button previous = null;
	public ImageButton iNext = null;
	public ImageButton iPrevious = null;
	public TextView alertCounter = null;
	public TextView screenTitle = null;
	public TextView loginUserName = null;
	private Dialog messageDialog = null;
	private IntentFilter intentFilter = null;

	public static ArrayList<Integer> silencedOrCancelledAlarms =  null;

	/**
	 * Binds the layout views to fields. A failure anywhere is logged only if the logger exists,
	 * and the fields bound after that point stay null.
	 */
	public void initUI() {
		try {
			// requestWindowFeature must come before setContentView, because Android rejects window
			// features once content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_alert_hisoty);

			screenTitle = (TextView) findViewById(R.id.lblTitle);
			imgStatus = (ImageView) findViewById(R.id.imgStatus);

			buttonFooter = (LinearLayout) findViewById(R.id.llButtons);
			previous = (Button) findViewById(R.id.btnPrevious);
			next = (Button) findViewById(R.id.btnNext);
			iNext = (ImageButton) findViewById(R.id.ibNext);
			iPrevious = (ImageButton) findViewById(R.id.ibPrevious);

			alertCounter = (TextView) findViewById(R.id.txtAlertCounter);
			alertHistoryView = (ListView) findViewById(R.id.listAlertHistory);

			loginUserName = (TextView) findViewById(R.id.lblUserName);

			radioAll = (Button) findViewById(R.id.btnAll);
			radioUnread = (Button) findViewById(R.id.btnUnread);

			menu = (ImageButton) findViewById(R.id.ibMenu);

			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert history started", "AlertHistoryActivity",
					"initUI()");
		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured in alarm history while loading UI elements", "AlertHistoryActivity",
						"initUI()", exception);
			}
		}
	}

	public void initParams() {
		try {
			if (showPatientHistory) {
				screenTitle.setText("" + getResources().getString(R.string.title_patient_history));
				menu.setImageResource(R.drawable.back_arrow);
			} else {
				// Leaving patient-history mode clears bedName, so a bed from an earlier patient
				// view does not carry over into the full alert history.
				bedName = "";
				showPatientHistory = false;
				screenTitle.setText("" + getResources().getString(R.string.title_alert_history));
				menu.setImageResource(R.drawable.button_menu);
			}
			// In demo mode the login WiFi thread is stopped and its reference cleared, so later
			// null checks treat it as gone.
			if (TorvevikAlertApplication.settings.isDemo && (LoginActivity.wifiThread != null)) {
				LoginActivity.wifiThread.setStop(true);
				LoginActivity.wifiThread = null;
			}

			// The logger is only created outside demo mode. In demo mode it can stay null, which
			// is why every catch block checks it before logging.
			if (!TorvevikAlertApplication.settings.isDemo) {
				if (TorvevikAlertApplication.torvevikLogger == null)
					TorvevikAlertApplication.torvevikLogger = torveVikLogger.getLoggerInstance(getApplicationContext());
			}

			// This activity receives invalid-session and network-error callbacks from
			// messageHandler.
			messageHandler.setInvalidSessionListener(this);
			messageHandler.setNetworkErrorListener(this);

			imgStatus.setImageResource(R.drawable.green_dot);

			if (TorvevikAlertApplication.settings.isDemo)
				loginUserName.setText("Jordan K");
			else
				loginUserName.setText("" + TorvevikAlertApplication.loginUser.getUserFullName());

			if (TorvevikAlertApplication.settings.isDemo == true) {
				startAllDemoThreads();
			} else {
				stopAllDemoThreads();

			}

			if (TorvevikAlertApplication.settings.isBluetoothDisable == true) {
				disableBluetooth();
			}

			// These flags are reset on every initParams call, so a fresh history screen never
			// inherits forwarding or popup-cancel state.
			isDeviceForwarded = false;
			isPopUpCancelPressed = false;
			onHistoryScreen = true;
			forResumePatientCount = 0;

			if (TorvevikAlertApplication.acknowledgedAlertList == null) {
				TorvevikAlertApplication.acknowledgedAlertList = new ArrayList<AlertInfo>();
			}

			alertHistoryView.setOnItemClickListener(this);
			alertHistoryView.setTextFilterEnabled(true);

			// Dropping the shared alert list and the adapter leaves the list view empty until
			// alerts are loaded again.
			TorvevikAlertApplication.alertList = null;

			alertListAdapter = null;
			alertHistoryView.setAdapter(alertListAdapter);

			Log.d("PM", "Alerthistory:initParams()");

			failLogin = true;

			// This replaces the process-wide default handler. Every thread without its own handler
			// reports through CaptureUncaughtException from here on.
			Thread.setDefaultUncaughtExceptionHandler(CaptureUncaughtException.getInstance());

		} catch (Exception exception) {
			Log.e("Error", "Error occured while initiating parameters AlertHistoryActivity:initParams()");
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured in alarm history while setting parameters", "AlertHistoryActivity",
						"initParams()", exception);
			}
		}
	}

	public void checkPushService() {
		try {
			// Push service handling applies only outside demo mode. The status is marked online
			// whenever the service interface is already bound.
			if (!TorvevikAlertApplication.settings.isDemo) {
				if (TorvevikAlertApplication.iTorvevikPushClientService != null)
					TorvevikAlertApplication.iTorvevikPushClientService.setStatus(""
							+ TorvevikConstants.PushService.STATUS_ONLINE);

				// The service is started and bound only when the receiver thread has not started,
				// which avoids a second start and bind.
				if (!TorvevikAlertUtils.isReceiverThreadStarted()) {
					pushServiceIntent = new Intent(getApplicationContext(), TorvevikPushClientService.class);

					Log.d("Notification", "starting push service AlertHistoryActivity:checkPushService()");

					// startService returns null when no matching service is found, and one more
					// start is tried. A non-null ComponentName means the start request was
					// accepted.
					if ((startService(pushServiceIntent)) == null)
						startService(pushServiceIntent);

					// Exceptions from this second status update are swallowed so the bind below
					// still runs.
					try {
						if (TorvevikAlertApplication.iTorvevikPushClientService != null)
							TorvevikAlertApplication.iTorvevikPushClientService.setStatus(""
									+ TorvevikConstants.PushService.STATUS_ONLINE);
					} catch (Exception exception) {
						Log.d("Notification",
								"Exception while setting service status AlertHistoryActivity:checkPushService()");
					}

					// The bind uses the application context, so the connection is tied to the
					// process rather than this activity's lifecycle.
					getApplicationContext().bindService(pushServiceIntent,
							TorvevikAlertApplication.pushClientServiceConnection, Context.BIND_AUTO_CREATE);

					Log.d("Notification", "Binding push service AlertHistoryActivity:checkPushService()");
				}
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Push Receiver has started to receive notifications",
						"AlertHistoryActivity", "checkPushService()");
			}
		} catch (RemoteException remoteException) {
			Log.d("Notification",
					"Remote exception while checking Push Service AlertHistoryActivity:checkPushService()");
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Remote exception checking push service",
						"AlertHistoryActivity", "checkPushService()", remoteException);
			}
		} catch (Exception exception) {
			Log.d("Notification", "Error while checking Push Service AlertHistoryActivity:checkPushService()");
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in checking push service",
						"AlertHistoryActivity", "checkPushService()", exception);
			}
		}
	}

	/**
	 * Each call creates and registers a new PushReceiver and overwrites the static reference and
	 * the intentFilter field. Only the latest receiver can be reached through pushReceiver.
	 */
	protected void setActionsForPushReceiver() {
		try {
			Log.d("Notification", "AlertHistoryActivity:setActionsForPushReceiver() ");
			intentFilter = new IntentFilter();
			intentFilter.addAction("com.torvevik.alert.NEW_ALERT");
			intentFilter.addAction("com.torvevik.alert.INFO");

			intentFilter.addAction("com.torvevik.alert.REMOVE_POPUP");
			intentFilter.addAction("com.torvevik.alert.DELETE_ALERT");
			intentFilter.addAction("com.torvevik.alert.STATUS");

			intentFilter.addAction("com.torvevik.alert.WIFI_STATUS");
			intentFilter.addAction("com.torvevik.alert.BATTERY_LOW");
			intentFilter.addAction("com.torvevik.alert.REMINDER_ALERT");

			intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			intentFilter.addAction("com.torvevik.playRingtone");
			intentFilter.addAction("com.torvevik.alert.BATTERY_SOUND");
			intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);

			pushReceiver = new PushReceiver();

			registerReceiver(pushReceiver, intentFilter);

		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured in alarm history while setting actions for push receiver",
						"AlertHistoryActivity", "setActionsForPushReceiver()", exception);
			}
		}
	}

	public void setActionsToMoniterNetwork() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {

				IntentFilter WIFI = new IntentFilter();
				WIFI.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				WIFI.addAction("android.net.wifi.SUPPLICANT_CONNECTION_CHANGE_ACTION");
				WIFI.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

				// The OS WiFi intents are only monitored when isOSWiFiIntents equals exactly 1.
				// Any other value skips registration and leaves wifiMonitor null.
				if (TorvevikAlertApplication.settings.isOSWiFiIntents == 1) {
					wifiMonitor = new MyNetworkMonitor();
					registerReceiver(wifiMonitor, WIFI);
				}
			}
		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured while setting actions to moniter network", "AlertHistoryActivity",
						"setActionsToMoniterNetwork", exception);
			}
		}
	}

	public void displayNoAlarmMessage() {
		try {
			TextView emptyView = new TextView(this);
			// The message ends with the configured download window, for example downloadMin 30
			// gives "<screen_alert_history_01> 30 minutes".
			emptyView.setText(getString(R.string.screen_alert_history_01) + " "
					+ TorvevikAlertApplication.settings.downloadMin + " minutes");
			alertHistoryView.setEmptyView(emptyView);
			alertHistoryView.setAdapter(null);
		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured while displaying no alarm message", "AlertHistoryActivity",
						"displayNoAlarmMessage", exception);
			}
		}
	}

	public static WifiManager.WifiLock wifiLock = null;
	public static NotificationManager nm;

	public static PowerManager.WakeLock mWakeLock = null;

	public void acquireLockOnWifi() {
		try {
			WifiManager mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

			// The static null check means the WiFi lock is created and acquired only once per
			// process, so repeated calls do not stack acquisitions.
			if (!TorvevikAlertApplication.settings.isDemo && (mWifiManager != null && wifiLock == null)) {
				wifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "TorvevikAlert");
				wifiLock.acquire();
			}

			// Writing the system WiFi sleep policy can be refused by the platform. It has its own
			// try so the wake-lock step below still runs.
			try {
				Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} catch (Exception exception) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in setting WiFi sleep policy",
						"AlertHistoryActivity", "acquireLockOnWifi()", exception);
			}

			// Unlike the WiFi lock, a new partial wake lock is created and acquired on every call
			// while the setting is enabled, and it replaces the static reference.
			if (TorvevikAlertApplication.settings.isWakeLockEnabled) {
				PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

				mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vocera Power Lock");
				mWakeLock.acquire();
			}
		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while acquiring lock on WiFi",
						"AlertHistoryActivity", "acquireLockOnWifi", exception);
			}
		}
	}

	public void startAllBackgroundThreads() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
				// Each worker thread is kept in a static field and started only while that field
				// is null. Recreating the activity therefore reuses the running threads instead of
				// starting a second copy.
				if (refreshAlertListThread == null) {
					refreshAlertListThread = new RefreshAlertListThread();
					refreshAlertListThread.start();
				}
				if (reminderThread == null) {
					reminderThread = new ReminderService(this);
					reminderThread.setStop(false);
					reminderThread.setPause(false);
					reminderThread.start();
				}

				if (refreshNetworkThread == null) {
					refreshNetworkThread = new RefreshNetworkThread();
					refreshNetworkThread.start();
				}

				if (refreshUnAckAlertListThread == null) {
					refreshUnAckAlertListThread = new RefreshUnAckAlertListThread();
					refreshUnAckAlertListThread.start();
				}
			}

			// Demo mode, or a disabled WiFi manager, stops the login WiFi thread. Here the
			// reference is kept, whereas initParams also sets it to null.
			if (TorvevikAlertApplication.settings.isDemo || (!TorvevikAlertApplication.wiFiInfo.enableWifiManager)) {
				if (LoginActivity.wifiThread != null)
					LoginActivity.wifiThread.setStop(true);
			}

		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured starting background threads",
						"AlertHistoryActivity", "startAllBackgroundThreads", exception);
			}
		}
	}

	public void receiverForAutoLogOutOnWifi() {
		try {
			// The receiver is registered on the application context so it keeps running after this
			// activity goes away. The static null check keeps it to one registration.
			if (!TorvevikAlertApplication.settings.isDemo && (wifiReceiver == null)) {
				wifiReceiver = new WiFiStatusReceiver();
				// This reuses the intentFilter field, replacing the filter stored by
				// setActionsForPushReceiver.
				intentFilter = new IntentFilter();
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				getApplicationContext().registerReceiver(wifiReceiver, intentFilter);
			}
		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured while registering receiver for auto log out", "AlertHistoryActivity",
						"receiverForAutoLogOutOnWifi()", exception);
			}
		}
	}

	/**
	 * Both extras are expected together. If extras exist but PatientHistory is absent, toString()
	 * throws and the catch leaves showPatientHistory and bedName as they were. If only BedName is
	 * absent, showPatientHistory is already set while bedName keeps its old value.
	 */
	public void checkBundleExtra() {
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				showPatientHistory = Boolean.parseBoolean("" + extras.get("PatientHistory").toString());
				bedName = "" + getIntent().getStringExtra("BedName").toString();
				// Removing the keys means a later call on the same intent finds neither key, so
				// the values parsed here are not applied a second time.
				getIntent().removeExtra("PatientHistory");
				getIntent().removeExtra("BedName");
			}
		} catch (Exception e) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured while fetching information from last activity", "AlertHistoryActivity",
						"checkBundleExtra", e);
			}

		}
	}

}
