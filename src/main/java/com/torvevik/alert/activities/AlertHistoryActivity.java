/*
 * Shows the paged alert history for the logged-in user and runs the machinery behind it.
 * DownloadAlertTask fetches a page through WSClient and rebuilds AlertHistoryAdapter. PushReceiver
 * turns push broadcasts into ringtones, notifications and popup activities. Three polling threads
 * refresh the list, ping the server and fetch unacknowledged alerts, and most state lives in
 * static fields so popups, other activities and these threads can reach it. onCreate runs its
 * setup steps in a fixed order because later steps dereference views and flags set by earlier
 * ones, and closeActivity undoes that setup unless the screen is only showing one bed's patient
 * history.
 */
package com.torvevik.alert.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.provider.AlertToneContentProvider;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.services.ReminderService;
import com.torvevik.alert.util.CaptureUncaughtException;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.PingServerTask;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;
import com.torvevik.alert.util.SegmentedRadioGroup;
import com.torvevik.alert.util.torveVikLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields such as messageHandler, progressDialog and logoutDialog are not declared here; they are
 * inherited through MainActivity. Row taps arrive through onItemClick. The demo ringtone player
 * created in myRingCtone reports to onCompletion, which releases it.
 */
public class AlertHistoryActivity extends MainActivity implements
		AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener {

	/**
	 * Created by checkPushService when the push receiver thread is not running, and used both for
	 * the startService calls and for the bindService call that follows them.
	 */
	Intent pushServiceIntent;

	/**
	 * A ListView for the AlertHistoryAdapter
	 */
	public static ListView alertHistoryView = null;

	/**
	 * An instance of the {@link AlertHistoryAdapter}
	 */
	public static AlertHistoryAdapter alertListAdapter = null;

	/**
	 * A public list of reminder alerts
	 */
	public static ArrayList<AlertInfo> reminderList = null;

	/**
	 * When true, onResume re-runs initParams (outside patient-history mode), reloads the list from
	 * the row number of the first entry in allAlertListGlobal as a background load, and then
	 * clears the flag.
	 */
	public static boolean refreshScreen = false;

	// Bed numbers for which a reminder is already shown
	/**
	 * A public list of shown alert reminders
	 */
	public static ArrayList<Integer> displayReminder = new ArrayList<Integer>();

	/**
	 * Chosen by the All and Unread segment buttons. DownloadAlertTask.onPostExecute reads it to
	 * decide how the downloaded page is stored: in demo mode the unread view is built by filtering
	 * allAlertListGlobal for unread alerts, while otherwise the server's list is stored as
	 * returned, or cleared when it is empty.
	 */
	public static boolean isViewUnread = false;

	/**
	 * An instance of the {@link PushReceiver}
	 */
	public static PushReceiver pushReceiver = null;
	/**
	 * The receivers this instance registered, and those of the instance below it that the statics
	 * held before, given back to the statics when this instance is destroyed.
	 */
	private PushReceiver ownPushReceiver = null, previousPushReceiver = null;
	/**
	 * Wi-Fi monitor pair kept the same way as the push receiver pair above, so onDestroy can
	 * unregister this instance's monitor and hand the static back to the one registered before it.
	 */
	private MyNetworkMonitor ownWifiMonitor = null, previousWifiMonitor = null;

	public static boolean isPlayRingtone = false;

	/**
	 * An instance of the {@link RefreshAlertListThread} service.
	 */
	public static RefreshAlertListThread refreshAlertListThread = null;
	/**
	 * ReminderService created by startAllBackgroundThreads with this activity as its context;
	 * onResume unpauses it, and closeActivity pauses, stops, interrupts and clears it.
	 */
	public static ReminderService reminderThread = null;

	/**
	 * A static instance of the {@link AlertInfo} clicked by user.
	 */
	public static AlertInfo selectedAlert = null;

	/**
	 * Cleared when a reminder popup is about to be shown. While it is true, myReminder does
	 * nothing, and onResume cancels this app's notifications and resets it to false.
	 */
	public static boolean ispopup = false;
	public static boolean isnotification = false;
	/**
	 * Written by RefreshAlertListThread with the application context when it checks connectivity
	 * after a network error.
	 */
	public static Context applicationContext = null;
	public static boolean mynotification = false;

	public static boolean isAPSwitched = false;
	/**
	 * Connection flag kept in step with the status dot: true after a connected status or a
	 * COMPLETED supplicant state, false after a disconnect. MyNetworkMonitor and the STATUS branch
	 * of PushReceiver both write it.
	 */
	public static boolean statusCheck = true;

	/**
	 * A static instance of the {@link RefreshNetworkThread} service.
	 */
	public static RefreshNetworkThread refreshNetworkThread = null;

	/**
	 * True while the list is the visible screen. onItemClick sets it false before opening a detail
	 * screen, which makes onPause pause the list refresh thread; initParams sets it back to true.
	 */
	public static boolean onHistoryScreen = true;
	/**
	 * Passed unchanged to the unacknowledged-alert request made by DownloadUnAcknoledgedAlertTask.
	 */
	public static String ackBedsList = "";
	/**
	 * An instance of the {@link RefreshUnAckAlertListThread} service.
	 */
	public static RefreshUnAckAlertListThread refreshUnAckAlertListThread = null;
	/**
	 * An instance of the {@link MyNetworkMonitor} class
	 */
	public static MyNetworkMonitor wifiMonitor = null;
	/**
	 * Read in the NEW_ALERT branch of PushReceiver: together with isRingPlayCompleted it decides
	 * whether a ringing tone is released and whether the alert level in use is replaced.
	 */
	public static boolean isAlertVisible = false;
	/**
	 * When set, the next onResume consumes it and skips the usual list reload.
	 */
	public static boolean isPopUpCancelPressed = false;
	/**
	 * Like isPopUpCancelPressed, makes onResume skip its reload once; initParams and onResume
	 * reset it to false.
	 */
	public static boolean isDeviceForwarded = false;
	/**
	 * Lower-cased text of the most recent forward or handover popup, stored as the popup intent is
	 * built in PushReceiver.
	 */
	public static String forwardPopMsgString = "";
	/**
	 * When onResume sees it set, the activity clears the session flags and notifications,
	 * finishes, starts LoginActivity and ends the process with System.exit.
	 */
	public static boolean isLogout = false;
	public static boolean isNetworkErrorTonePlayed = false;
	public static int networkErrorCount = 0;
	public static String lastConnectedBSSID = "";
	public static boolean isSessionExpired = false;
	/**
	 * Static, so in demo mode the reason "WBC High" is written onto the first level-4 alert drawn
	 * by any adapter instance in this process; after that the flag stays false until the process
	 * restarts.
	 */
	private static boolean colorFlag = true;
	/**
	 * Last row of the current page. Its rowNumber and totalNumberOfAlerts drive the Next button,
	 * the footer and the counter text.
	 */
	public static AlertInfo alertNext = null;
	/**
	 * First row of the current page. Its rowNumber decides whether Previous is enabled and where
	 * the previous page starts.
	 */
	public static AlertInfo alertPrev = null;
	/**
	 * Largest visibleItemCount the scroll listener has reported, used by the Next button to judge
	 * whether the rows left after the next page fit on screen.
	 */
	public static int maxVisibleAlerts = 0;

	/**
	 * Set by myRingCtone, which raises the music stream to its maximum before a demo tone plays.
	 */
	public static AudioManager audioManager = null;

	/**
	 * Demo popup thread. startAllDemoThreads creates it and starts it after a delay;
	 * stopAllDemoThreads stops, interrupts and clears it.
	 */
	public static PopUpThread mythread = null;
	/**
	 * Demo popup intent. PopUpThread builds and launches a popup only while this is null.
	 */
	public static Intent popUpIntent = null;
	/**
	 * Set true by initParams. While true, PopUpThread wraps its demo counter back to 0 once it
	 * reaches 3.
	 */
	public static boolean failLogin = false;

	/**
	 * Countdown for logging out after Wi-Fi loss. It is static so startAutoLogoutTimer can refuse
	 * to start a second countdown while one is running.
	 */
	public static CountDownTimer autoLogoutTimer = null;

	/**
	 * Registered on the application context by receiverForAutoLogOutOnWifi and unregistered in
	 * closeActivity; the static null check keeps a second activity instance from registering
	 * another.
	 */
	public static WiFiStatusReceiver wifiReceiver = null;

	/**
	 * Patient-history mode: the list is limited to bedName, the menu button acts as a back button,
	 * and closeActivity resets only this mode's statics instead of tearing down receivers, locks
	 * and threads.
	 */
	public static boolean showPatientHistory = false;

	/**
	 * A static variable which will hold string value of current bed name,
	 * whose PatientHistory this activity has to show.
	 */
	public static String bedName = "";

	/**
	 * Ringtone player shared with PushReceiver. Null means no tone is playing, which is the
	 * condition playRingtone checks before creating a new one.
	 */
	public MediaPlayer player;
	/**
	 * Count taken from the second header field of NEW_ALERT data and shown as the notification
	 * number and the popup's alertCount extra; DELETE_ALERT resets it to 0.
	 */
	private int alertCount = 0;
	// Page size, taken from the row number of the last alert in the first downloaded page
	private int noOfAlertToDownload = -1;
	/**
	 * Alert of the first reminder shown since displayReminder was last emptied; myReminder opens
	 * this alert when the reminder notification is tapped.
	 */
	private AlertInfo firstreminderAlert = null;
	/**
	 *  An instance of {@link AlertDialog alert}.
	 */
	private AlertDialog alert = null;
	/**
	 * Row number last requested by Next or Previous. onResume and RefreshAlertListThread reload
	 * from it, so a refresh keeps the user on the same page; in onResume the values 0 and 1 both
	 * reload the first page.
	 */
	private int forResumePatientCount = 0;
	public ImageView imgStatus = null;
	/**
	 * Most recent list download. A new call replaces the reference without cancelling the earlier
	 * task, so overlapping downloads apply their results in the order they finish.
	 */
	private DownloadAlertTask downloadAlertListTask = null;
	/**
	 * Battery percentage from the last ACTION_BATTERY_CHANGED broadcast that carried a valid level
	 * and scale, -1 until one arrives.
	 */
	private int batteryLevel = -1;
	/**
	 * Turns true when the level falls to or below the configured threshold and false once it rises
	 * above it again, so the state changes once per crossing rather than on each broadcast.
	 */
	private boolean isBattaryLevelShown = false;
	/**
	 * The sticky battery intent returned when batteryLevel registers its receiver.
	 */
	private Intent batteryStatus = null;
	/**
	 * Registered by batteryLevel at most once, guarded by this reference; finish and onDestroy
	 * unregister it.
	 */
	private BroadcastReceiver batteryLevelReceiver = null;
	/**
	 * An instance of {@link AlertInfo}.
	 * Same rule for the plain upload task: it marks this object, not the alert whose id it sent.
	 */
	public AlertInfo myAlert = null;
	/**
	 * The current-alert upload task writes its result onto whatever this refers to when the task
	 * is created, so it must not be null then.
	 */
	public AlertInfo currentAlert = null;
	public SegmentedRadioGroup segmentText = null;
	public Button radioAll = null;
	public Button radioUnread = null;
	public ImageButton menu = null;
	/**
	 * Reassigned by AlertHistoryAdapter.getView for each row it builds, so after drawing it refers
	 * to the level icon of the row built last.
	 */
	public ImageButton ibAlertNumber = null;
	public LinearLayout buttonFooter = null;
	public Button next = null;
	public Button previous = null;
	public ImageButton iNext = null;
	public ImageButton iPrevious = null;
	public TextView alertCounter = null;
	public TextView screenTitle = null;
	public TextView loginUserName = null;
	/**
	 * Single message dialog; showMessageDialog dismisses one that is showing before creating its
	 * replacement, and finish and closeActivity dismiss it.
	 */
	private Dialog messageDialog = null;
	/**
	 * Shared by setActionsForPushReceiver and receiverForAutoLogOutOnWifi, which each assign a new
	 * filter to it, so after onCreate it holds the auto-logout filter.
	 */
	private IntentFilter intentFilter = null;

	/**
	 * Alert ids received in INFO type 4 messages, created on first use and appended to there.
	 */
	public static ArrayList<Integer> silencedOrCancelledAlarms =  null;

	/**
	 * Inflates the history layout and stores the views in fields. onCreate calls it before the
	 * other setup steps, and those steps dereference these fields.
	 */
	public void initUI() {
		try {
			// The no-title feature has to be requested before setContentView; Android rejects
			// requestWindowFeature once content has been added.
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
			// The logger may not have been created yet when this runs, so the error path checks it
			// before logging.
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured in alarm history while loading UI elements", "AlertHistoryActivity",
						"initUI()", exception);
			}
		}
	}

	/**
	 * Resets the screen for a fresh load: title and menu icon by mode, demo threads, Bluetooth,
	 * listener registration, screen flags and an empty adapter. onCreate calls it after the push
	 * receiver is registered, and onResume calls it again when refreshScreen is set outside
	 * patient-history mode.
	 */
	public void initParams() {
		try {
			if (showPatientHistory) {
				screenTitle.setText("" + getResources().getString(R.string.title_patient_history));
				menu.setImageResource(R.drawable.back_arrow);
			} else {
				// Outside patient-history mode the bed filter is emptied so DownloadAlertTask
				// requests the unfiltered list.
				bedName = "";
				showPatientHistory = false;
				screenTitle.setText("" + getResources().getString(R.string.title_alert_history));
				menu.setImageResource(R.drawable.button_menu);
			}
			// Demo mode has no real Wi-Fi to watch, so the login screen's Wi-Fi thread is stopped
			// and dropped.
			if (TorvevikAlertApplication.settings.isDemo && (LoginActivity.wifiThread != null)) {
				LoginActivity.wifiThread.setStop(true);
				LoginActivity.wifiThread = null;
			}

			if (!TorvevikAlertApplication.settings.isDemo) {
				if (TorvevikAlertApplication.torvevikLogger == null)
					TorvevikAlertApplication.torvevikLogger = torveVikLogger.getLoggerInstance(getApplicationContext());
			}

			// This activity receives invalid-session and network-error callbacks from the
			// inherited messageHandler, which is handed to the WSClient calls made in this class.
			messageHandler.setInvalidSessionListener(this);
			messageHandler.setNetworkErrorListener(this);

			imgStatus.setImageResource(R.drawable.green_dot);

			if (TorvevikAlertApplication.settings.isDemo)
				loginUserName.setText("Jordan K");
			else
				loginUserName.setText("" + TorvevikAlertApplication.loginUser.getUserFullName());

			// Demo mode starts the simulated popup thread; a real session stops any left over from
			// an earlier demo run.
			if (TorvevikAlertApplication.settings.isDemo == true) {
				startAllDemoThreads();
			} else {
				stopAllDemoThreads();

			}

			if (TorvevikAlertApplication.settings.isBluetoothDisable == true) {
				disableBluetooth();
			}

			// The flags that steer onResume's reload choice are reset, and onHistoryScreen marks
			// the list as the visible screen again.
			isDeviceForwarded = false;
			isPopUpCancelPressed = false;
			onHistoryScreen = true;
			forResumePatientCount = 0;

			// Created lazily here; closeActivity sets it back to null.
			if (TorvevikAlertApplication.acknowledgedAlertList == null) {
				TorvevikAlertApplication.acknowledgedAlertList = new ArrayList<AlertInfo>();
			}

			alertHistoryView.setOnItemClickListener(this);
			alertHistoryView.setTextFilterEnabled(true);

			// The shared list and the adapter are cleared so the empty view shows until
			// DownloadAlertTask delivers a page.
			TorvevikAlertApplication.alertList = null;

			alertListAdapter = null;
			alertHistoryView.setAdapter(alertListAdapter);

			Log.d("PM", "Alerthistory:initParams()");

			failLogin = true;

			// Installs the app's handler as the process default for uncaught exceptions on threads
			// that have none of their own.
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

	/**
	 * Outside demo mode, marks the remote push client service online and, when the push receiver
	 * thread is not running, starts and binds the service. The bind goes through the application
	 * context and the application's shared connection, so the binding is not tied to this
	 * activity's lifetime.
	 */
	public void checkPushService() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
				if (TorvevikAlertApplication.iTorvevikPushClientService != null)
					TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);

				if (!TorvevikAlertUtils.isReceiverThreadStarted()) {
					pushServiceIntent = new Intent(getApplicationContext(), TorvevikPushClientService.class);

					Log.d("Notification", "starting push service AlertHistoryActivity:checkPushService()");

					// startService returns null when the service cannot be found; in that case the
					// start is tried a second time.
					if ((startService(pushServiceIntent)) == null)
						startService(pushServiceIntent);

					// The service binder may still be null here because it is bound below; the
					// status is set again in case the connection already exists.
					try {
						if (TorvevikAlertApplication.iTorvevikPushClientService != null)
							TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
					} catch (Exception exception) {
						Log.d("Notification",
								"Exception while setting service status AlertHistoryActivity:checkPushService()");
					}

					// BIND_AUTO_CREATE creates the service if it is not running when the bind
					// happens.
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
	 * Registers a new PushReceiver for the app's own actions and several Wi-Fi system actions. The
	 * receiver is created and registered on every call, and closeActivity and onDestroy are where
	 * it is unregistered.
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

			// The static is saved before being replaced, so if this activity is destroyed while an
			// earlier instance still exists, onDestroy can give the static back to that instance's
			// receiver.
			previousPushReceiver = pushReceiver;
			pushReceiver = new PushReceiver();
			ownPushReceiver = pushReceiver;

			// Registration names TorvevikConstants.OWN_BROADCAST_PERMISSION, so a sender must hold
			// that permission for its broadcast to reach this receiver.
			registerReceiver(pushReceiver, intentFilter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);

		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured in alarm history while setting actions for push receiver",
						"AlertHistoryActivity", "setActionsForPushReceiver()", exception);
			}
		}
	}

	/**
	 * Outside demo mode, and only when the settings select OS Wi-Fi intents (isOSWiFiIntents ==
	 * 1), registers a MyNetworkMonitor for supplicant and Wi-Fi state changes and tracks it in the
	 * own/previous pair like the push receiver. closeActivity uses the same isOSWiFiIntents test
	 * when unregistering it.
	 */
	public void setActionsToMoniterNetwork() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {

				IntentFilter WIFI = new IntentFilter();
				WIFI.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
				WIFI.addAction("android.net.wifi.SUPPLICANT_CONNECTION_CHANGE_ACTION");
				WIFI.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

				if (TorvevikAlertApplication.settings.isOSWiFiIntents == 1) {
					previousWifiMonitor = wifiMonitor;
					wifiMonitor = new MyNetworkMonitor();
					ownWifiMonitor = wifiMonitor;
					registerReceiver(wifiMonitor, WIFI, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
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

	/**
	 * Adds a TextView with the download window in minutes just before the list in its parent and
	 * makes it the list's empty view. With the adapter set to null the message shows until a page
	 * arrives. Each call adds one more view; onCreate calls it once.
	 */
	public void displayNoAlarmMessage() {
		try {
			TextView emptyView = new TextView(this);
			emptyView.setText(getString(R.string.screen_alert_history_01) + " "
					+ TorvevikAlertApplication.settings.downloadMin + " minutes");
			ViewGroup listParent = (ViewGroup) alertHistoryView.getParent();
			listParent.addView(emptyView, listParent.indexOfChild(alertHistoryView));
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

	/**
	 * {@link WifiManager.WifiLock}
	 */
	public static WifiManager.WifiLock wifiLock = null;
	/**
	 * Obtained lazily by PushReceiver on its first broadcast, so code that can run before then
	 * checks it for null.
	 */
	public static NotificationManager nm;

	/**
	 * A public instance of the {@link PowerManager.WakeLock}
	 */
	public static PowerManager.WakeLock mWakeLock = null;

	/**
	 * The screen lock taken for a new alert and the keyguard lock that goes with it.
	 */
	private static PowerManager.WakeLock mScreenWakeLock = null;
	/**
	 * Keyguard lock created once by acquireFull and kept afterwards, so releaseFull re-enables the
	 * keyguard through the same object that disabled it.
	 */
	private static KeyguardManager.KeyguardLock mKeyguardLock = null;

	/**
	 * Keeps the device reachable for push delivery: a full-mode Wi-Fi lock outside demo mode, the
	 * Wi-Fi sleep policy set to never, and a partial wake lock when enabled in settings. The locks
	 * are created only while their static reference is null; closeActivity releases them and
	 * clears the references.
	 */
	public void acquireLockOnWifi() {
		try {
			WifiManager mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);

			// Creating the lock only when wifiLock is null means a second activity instance keeps
			// the lock the first one acquired instead of stacking another.
			if (!TorvevikAlertApplication.settings.isDemo && (mWifiManager != null && wifiLock == null)) {
				wifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "TorvevikAlert");
				wifiLock.acquire();
			}

			try {
				// Writing this system setting needs the settings-write permission; a failure is
				// logged and the wake lock step below still runs.
				Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
			} catch (Exception exception) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in setting WiFi sleep policy",
						"AlertHistoryActivity", "acquireLockOnWifi()", exception);
			}

			// Like the WiFi lock, the partial wake lock is created and acquired only while the
			// static reference is empty, so a lock still held is not replaced and lost.
			if (TorvevikAlertApplication.settings.isWakeLockEnabled && mWakeLock == null) {
				// The lock is partial, so the processor stays on while the screen may turn off;
				// the screen is woken separately by acquireFull for new alerts.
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

	/**
	 * Starts the list refresh, reminder, network heartbeat and unacknowledged-alert threads
	 * outside demo mode. Each thread is created only if its static reference is null, so a second
	 * instance reuses threads already running, and closeActivity must clear them before they can
	 * be started again.
	 */
	public void startAllBackgroundThreads() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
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

			// In demo mode, or when the app's Wi-Fi manager feature is off, the login screen's
			// Wi-Fi thread is told to stop.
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

	/**
	 * Outside demo mode, registers a WiFiStatusReceiver on the application context for
	 * connectivity and Wi-Fi changes, which start or stop the auto-logout countdown. The static
	 * null check allows one registration at a time.
	 */
	public void receiverForAutoLogOutOnWifi() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo && (wifiReceiver == null)) {
				wifiReceiver = new WiFiStatusReceiver();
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
	 * Reads the PatientHistory flag and BedName from the launching intent and removes both extras,
	 * so a later read of the same intent finds neither. If an extra is absent, toString on null
	 * throws and the catch logs it; the flag is assigned first, so it may already be updated when
	 * only BedName is missing.
	 */
	public void checkBundleExtra() {
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				showPatientHistory = Boolean.parseBoolean("" + extras.get("PatientHistory").toString());
				bedName = "" + getIntent().getStringExtra("BedName").toString();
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

	/**
	 * Setup order: the extras decide the mode before initParams reads it, initUI fills the view
	 * fields later steps dereference, the empty view is added before the first download, and
	 * threads start after the locks. An exception that escapes a step is caught once at the end,
	 * which skips the remaining steps and the listener setup below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			checkBundleExtra();
			
			initUI();

			checkPushService();
			
			setActionsForPushReceiver();
			
			initParams();
			
			setActionsToMoniterNetwork();
			
			displayNoAlarmMessage();			
			
			// The first page starts at row 1; fromThread false makes the download show the
			// progress dialog.
			refreshAlarmList(false,1);
			
			
			acquireLockOnWifi();
			
			startAllBackgroundThreads();

			receiverForAutoLogOutOnWifi();
			
			// Shows the footer when more alerts can be loaded in the scroll direction
			alertHistoryView.setOnScrollListener(new AbsListView.OnScrollListener() {			
				// firstVisibleItem from the previous callback; comparing the new value against it
				// tells whether the list moved down or up.
				int lastVisibleItem = 0;
				// Last-item index for which the footer was shown; it is set back to -1 right after
				// showing, so the check below does not block a later show.
				int preLast = -1;
				boolean isScrollStopped =false;
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						Log.i("scroll", "Scrolling stoped"); 
						isScrollStopped =true;
					}
					else {
						isScrollStopped =false;
					}
					
				
				}
				
				// Decides footer visibility from the scroll direction. Moving down, the footer
				// shows when the last row is in view and the server reports more alerts than one
				// page holds, for example 45 in total with a page of 20. Moving up, it shows when
				// the whole list fits on screen, or when the top row's tag equals alertPrev's row
				// number and earlier pages exist.
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {						
					if(visibleItemCount>maxVisibleAlerts) {
						maxVisibleAlerts =visibleItemCount;
					}
					final int lastItem = firstVisibleItem + visibleItemCount;
					if (firstVisibleItem >lastVisibleItem) {			
						Log.i("scroll", "scrolling down...");
						{
							// No page loaded, page size still unknown, or everything fits in one
							// page: there is nothing further to load, so the footer stays hidden.
							if(alertNext ==null || noOfAlertToDownload<=0 ||alertNext.totalNumberOfAlerts<=noOfAlertToDownload) {
								buttonFooter.setVisibility(View.GONE);
							}
							else if(lastItem==totalItemCount) {
							    if (preLast!=lastItem) {
							      Log.d("scroll", "Scrolled down, showing Footer 2");
							      buttonFooter.setVisibility(View.VISIBLE);
							      preLast = -1;
							    }
							}
							else{
								buttonFooter.setVisibility(View.GONE);
							}
						}
					   }
					   else if (firstVisibleItem<lastVisibleItem) {		
						    // When all rows are visible at once, the footer shows while scrolling
						    // up.
						    if (visibleItemCount==totalItemCount) {				
								Log.d("scroll", "Up 1, showing footer");
								buttonFooter.setVisibility(View.VISIBLE);
						    }
						    else  {
						    	if(alertPrev!=null && noOfAlertToDownload>0 && alertPrev.rowNumber>noOfAlertToDownload) {								
						    		if(alertHistoryView.getChildAt(alertHistoryView.getFirstVisiblePosition())!=null) {
						    			// The adapter tags each row view with its alert's
						    			// rowNumber; matching it with the page's first row shows
						    			// the top of the page has been reached.
						    			if(Integer.parseInt(""+alertHistoryView.getChildAt(alertHistoryView.getFirstVisiblePosition()).getTag().toString())==alertPrev.rowNumber) {
						    				Log.d("scroll","Scrollig up, reached to top, showing footer as previous are available Prev.RowNo="+alertPrev.rowNumber+" TopView's rowNo="+alertHistoryView.getChildAt(alertHistoryView.getFirstVisiblePosition()).getTag().toString());
						    				buttonFooter.setVisibility(View.VISIBLE);
						    			}
						    		}
						    		else {
						    			buttonFooter.setVisibility(View.GONE);
						    		}
						    	}
						    	else {
									buttonFooter.setVisibility(View.GONE);
								}				    	
							}
					   }
					lastVisibleItem = firstVisibleItem;
			    }
		 });
		// Switches to the full list: the segment styles swap, isViewUnread is cleared and a
		// download from row 1 starts. The adapter built right after it uses the list held before
		// that download finishes; DownloadAlertTask.onPostExecute then replaces it with the new
		// page.
		radioAll.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	
            	{
            		buttonFooter.setVisibility(View.GONE);
            		radioAll.setBackgroundResource(R.drawable.segment_left_active);
            		radioUnread.setBackgroundResource(R.drawable.segment_right_inactive);
            		radioAll.setTextColor(getResources().getColor(R.color.voceraColor));            		
            		radioUnread.setTextColor(Color.WHITE);
            		isViewUnread=false;
            		refreshAlarmList(false,1);
                    if(TorvevikAlertApplication.alertList!=null)
	                {
		                   alertListAdapter
		                   = new AlertHistoryAdapter(TorvevikAlertApplication.alertList);
		                   AlertHistoryActivity.alertHistoryView.setAdapter(AlertHistoryActivity.alertListAdapter);
		                   alertListAdapter.notifyDataSetChanged();
	                }
            	}
            }
		});
		
		// Switches to the unread view; the download started here takes the unread branch in
		// onPostExecute because isViewUnread is now true.
		radioUnread.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	
            	{
            		buttonFooter.setVisibility(View.GONE);

            		radioAll.setBackgroundResource(R.drawable.segment_left_inactive);
            		radioUnread.setBackgroundResource(R.drawable.segment_right_active);
            		radioUnread.setTextColor(getResources().getColor(R.color.voceraColor));            		
            		radioAll.setTextColor(Color.WHITE);
            		isViewUnread=true;
            		refreshAlarmList(false,1);
	                   if(TorvevikAlertApplication.alertList!=null)
	                   {
	                   alertListAdapter
	                   = new AlertHistoryAdapter(TorvevikAlertApplication.alertList);
	                   AlertHistoryActivity.alertHistoryView.setAdapter(AlertHistoryActivity.alertListAdapter);
	                   alertListAdapter.notifyDataSetChanged();
	                   }
            	}
            }
		});
		
		// In patient-history mode the menu button acts as back and closeActivity returns to the
		// screen below; otherwise it opens AlertHistoryMenu, clearing any activities above it.
		menu.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	
            	if(showPatientHistory) {
            		closeActivity();
            	}
            	else {
	            	Intent menuIntent = 
	            		new Intent(AlertHistoryActivity.this,
	            		AlertHistoryMenu.class);
	            	
	          	  	menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	          	  	menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	startActivity(menuIntent);          	
            	}
            }
		});	
		
		}
		catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null) {	
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying alarm history screen",
						"AlertHistoryActivity", "onCreate()", exception);
			}
		}
		
	}
	
	/**
	 * Turns Bluetooth off when it is on. getDefaultAdapter returns null on a device without
	 * Bluetooth, in which case the call on it throws and the catch logs the exception.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public  void disableBluetooth() {
		BluetoothAdapter mBluetoothAdapter;
	    try
	    {
		    mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
		    if(mBluetoothAdapter.isEnabled()) 		    	
		    	mBluetoothAdapter.disable();
		    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Disabling bluetooth", "AlertHistoryActivity", "DisableBluetooth()");
	    }
	    catch(Exception e)
	    {
	    	TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in disabling Bluetooth", "AlertHistoryActivity", "DisableBluetooth()", e);
	    }	   
	}
	
	/**
	 * On each start the rows are redrawn and the unacknowledged alert list is fetched again before
	 * the superclass start runs.
	 */
	@Override
	protected void onStart()
	{
		try
		{
			alertHistoryView.invalidateViews();
			new DownloadUnAcknoledgedAlertTask().execute(null,null);
		}
		catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception when alarm list is refreshed", "AlertHistoryActivity", "onStart()", exception);
		}
		super.onStart();
	}
	
	/**
	 * Cancels the new-alert, Wi-Fi status, battery-low and reminder notifications. nm is null
	 * until PushReceiver has run, and then nothing is cancelled.
	 */
	public static void closeNotoficationManager() {	
		try
		{
			if(nm!=null)
			{	
				nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);
				nm.cancel(TorvevikConstants.NotificationIds.WIFI_STATUS_ALERT_ID);
				nm.cancel(TorvevikConstants.NotificationIds.BATTERY_LOW);
				nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
			}
		}
		catch(Exception exception) {
			if(TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while clearing all notifications", "AlertHistoryActivity", "closeNotoficationManager()", exception);
		}
	}
	/**
	 * A pending logout leaves through the login screen and ends the process. Otherwise onResume
	 * forgets shown reminders, unpauses the worker threads and picks a reload: a forced refresh
	 * from the first global row, none after a cancelled popup or a return from login or
	 * forwarding, or else the current page again.
	 */
	@Override
	protected void onResume() {
		
		try
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("AlertHistory resumed", "AlertHistoryActivity", "onResume()");
			TorvevikAlertApplication.settings.isNetworkError =false;
			if(isLogout) {
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Logging out from Application", "AlertHistoryActivity", "onResume()");
				isLogout = false;
				isSessionExpired= false;
				closeNotoficationManager();				
				finish();							
				Intent loginIntent = new Intent(AlertHistoryActivity.this, LoginActivity.class);				
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	startActivity(loginIntent);	        	
	        	// System.exit ends the process, so nothing below runs on the logout path.
	        	System.exit(0);
	        	
			}
		
		mynotification=false;
		
		    // A fresh list lets reminders for beds already shown appear again after the user
		    // returns.
		    displayReminder=new ArrayList<Integer>();
		    
		    if(displayReminder!=null)
		    {displayReminder.clear();}
		    
			super.onResume();
		    
			if(refreshAlertListThread!=null)
			{
				refreshAlertListThread.setPause(false);
			}
		    
	        if(reminderThread!=null)
			{
	        	reminderThread.setPause(false);	        	
			}
	        
	        if(refreshNetworkThread!=null)
	        	refreshNetworkThread.setPause(false);	
	        
	        if(refreshUnAckAlertListThread!=null)
	        {
	        	refreshUnAckAlertListThread.setPause(false);	
	        }
			
	        if(!showPatientHistory && refreshScreen) {
				initParams();
			}
	        
			if(refreshScreen) {
				int rowNum =1; 
				
				// Reloads from the row number of the first alert in allAlertListGlobal, or row 1
				// when that list is null or empty; fromThread true means no progress dialog.
				if(TorvevikAlertApplication.allAlertListGlobal !=null && TorvevikAlertApplication.allAlertListGlobal.size()>0){rowNum=TorvevikAlertApplication.allAlertListGlobal.get(0).rowNumber;}
				
				refreshScreen = false;
				refreshAlarmList(true,rowNum);
			}
			else if(isPopUpCancelPressed){
				isPopUpCancelPressed=false;
			}
			
			else if(LoginActivity.flowFromLogin || isDeviceForwarded) {
				LoginActivity.flowFromLogin=false;
				isDeviceForwarded = false;
			}		
			else {
				// The footer is hidden before the page is fetched again; the scroll listener shows
				// it again when the position calls for it.
				runOnUiThread(new Runnable(){
		             
					public void run() {
						buttonFooter.setVisibility(View.GONE);
					}                                            	
				});		
				
				// Values above 1 reload the page last chosen with Next or Previous; 0 and 1 both
				// reload row 1. For example, after Next from rows 1 to 20 the value is 21 and that
				// page is requested again.
				if(forResumePatientCount>0 && forResumePatientCount!=1) {					
					refreshAlarmList(false,forResumePatientCount);
				}
				else {
					refreshAlarmList(false,1);
				}
			
			}
	        // After a popup, cancelAll removes this app's posted notifications on return, and the
	        // flag is cleared.
	        if(ispopup) 
	            {
	    	      if(nm!=null)
	    	      {nm.cancelAll();}
	    	      ispopup=false;
	              }
		}
		catch(Exception e)
		{
			Log.e("Error", "Error occured in alarm history screen AlertHistoryActivity:onResume()" );
		}
			 
	  }

		/**
		 * The list refresh thread keeps running while the history list is the visible screen and
		 * is paused once a detail screen was opened from it; the heartbeat and
		 * unacknowledged-alert threads keep running. A visible progress dialog is dismissed before
		 * the activity goes to the background.
		 */
		@Override
		protected void onPause() {
			super.onPause();
			try
			{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("AlertHistory paused", "AlertHistoryActivity", "onPause()");
		  
				if(refreshAlertListThread!=null)
				{    if(onHistoryScreen){
					refreshAlertListThread.setPause(false);
				}else{refreshAlertListThread.setPause(true);}
    	        }
				
		        if(refreshNetworkThread!=null)
		        {
		        refreshNetworkThread.setPause(false);
		        }
		        
		        if(refreshUnAckAlertListThread!=null)
		        {	refreshUnAckAlertListThread.setPause(false);
		        
		        }
		        
		        // Dialog dialog.progressDialog is dismissed so it is not left attached to a paused activity.
		        if(progressDialog != null && progressDialog.isShowing()) {
		        	dismissDialog(TorvevikConstants.dialog.progressDialog);
		        }
			}
			catch(Exception exception) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception when application goes to background ", "AlertHistoryActivity", "onPause()", exception);
			}

		}
		
		@Override
		protected void onStop() {
			super.onStop();
			try {
				if(TorvevikAlertApplication.iTorvevikPushClientService!=null){
					TorvevikAlertApplication.iTorvevikPushClientService.isRunning();
				}
			} catch (RemoteException e) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("RemoteException in Push Client Service", "AlertHistoryActivity", "onStop()", e);
				e.printStackTrace();
			}
		}
		@Override
		public void onLowMemory() {
			super.onLowMemory();
			
		}
		
		@Override
		protected void onRestart() {
			super.onRestart();
			
		}
		
		/**
		 * Each receiver is unregistered in its own try block, so a failure with one does not skip
		 * the other.
		 */
		@Override
		protected void onDestroy() {
		
			try
			{
				// Receivers registered on this activity are released with it.
				try
				{
					if(ownPushReceiver != null)
					{
						unregisterReceiver(ownPushReceiver);
					}
				}
				catch(Exception e) {}
				try
				{
					if(ownWifiMonitor != null)
					{
						unregisterReceiver(ownWifiMonitor);
					}
				}
				catch(Exception e) {}
				// The statics go back to the earlier instance's receivers only when they still
				// point at this instance's, so a registration made by a newer instance is left in
				// place.
				if(pushReceiver == ownPushReceiver)
				{
					pushReceiver = previousPushReceiver;
				}
				if(wifiMonitor == ownWifiMonitor)
				{
					wifiMonitor = previousWifiMonitor;
				}
				if(batteryLevelReceiver !=null) {
					unregisterReceiver(batteryLevelReceiver);
				}
			}
			catch(Exception exception)	{	
				if(exception !=null) {
					Log.e("Error", "Error in AlertHistoryActivity:onDestroy() "+exception.getMessage());
				}			
			}
			super.onDestroy();			
		}

		
	    /**
	     * Starts a DownloadAlertTask for the page beginning at rowNumber. fromThread true marks
	     * background refreshes, which run without a progress dialog and may cancel matching
	     * notifications when the first page arrives.
	     */
	    protected void refreshAlarmList(boolean fromThread,int rowNumber) {
	    	
	    	try
	        {
	    			downloadAlertListTask= new DownloadAlertTask(fromThread);
	    			downloadAlertListTask.execute(rowNumber);
	    			
	    		
	    			Log.d("alerts", "In refreshList() fromThread="+fromThread+" RowNo="+rowNumber);
	        }
	        catch(Exception e)
	        {
	        	Log.e("Error", "Error occured while refreshing alarm list AlertHistoryActivity:refreshAlarmList()");
	        }
	  }
		
		/**
		 * Opens the detail screen for a tapped row. It records currentAlert, marks the list as
		 * left, cancels the new-alert notification and, if shown, the reminder one, and broadcasts
		 * DELETE_ALERT so PushReceiver resets its ringtone state and releases the player. Alerts
		 * without a reason are fetched in full first; others open directly.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
				try
				{
					currentAlert = (AlertInfo)arg0.getItemAtPosition(arg2);
					
					onHistoryScreen=false;
					
					if(nm!=null)
					{
						nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);	
						if(pushReceiver.isReminderShown){
							nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
						}
						
						Intent intentDelete = new Intent("com.torvevik.alert.DELETE_ALERT");
						AlertHistoryActivity.this.sendBroadcast(intentDelete);
				    }
							

					// An unread alert is reported as RECEIVED AT MOBILE.
					// UpdateCurrentAlertStatusTask captures currentAlert when it is constructed,
					// so the result lands on this tapped alert even if another row is tapped
					// before the upload finishes.
					if(!currentAlert.isRead()) {
						// The status update runs off the UI thread. The local status is changed
						// here once the worker thread has started, whether or not the update succeeds.
						new Thread("Update Alert Status") {
							@Override
							public void run() {
								
								new UpdateCurrentAlertStatusTask("RECEIVED AT MOBILE",currentAlert.alertId).execute();
							}							
						}.start();
						currentAlert.alertStatus="RECEIVED AT MOBILE";
						
					}
					
					// Alerts without a reason are fetched in full before the detail screen opens
					if(currentAlert.alertReason.equals("")) {				
				    // The detail flow below opens the screen only while alertList is non-null, so
				    // a background reload of the current page starts when it is missing.
				    if(TorvevikAlertApplication.alertList==null) refreshAlarmList(true,forResumePatientCount);
					// Fetches the full alert behind a progress dialog; WSClient receives the
					// dialog and the message handler so it can report problems itself.
					new AsyncTask<Void, Void, AlertInfo>(){
			   			@Override
						protected void onPreExecute() {
			   		    	showDialog(TorvevikConstants.dialog.progressDialog);
			   			    progressDialog.setMessage("Loading alarm detail...");
							super.onPreExecute();
						}
						@Override
						protected AlertInfo doInBackground(Void... params) {
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("calling GetAlertDtail for Alert="+currentAlert.alertId, "AlertHistoryActivity", "onItemClick()");
							return new WSClient(AlertHistoryActivity.this).doGetAlertDetail(progressDialog,messageHandler,currentAlert);
						}
						
						@Override
						protected void onPostExecute(AlertInfo detailAlert) {
							// If the dialog was dismissed in the meantime, for example by onPause,
							// the detail screen is not opened.
							if(progressDialog != null && progressDialog.isShowing()){
								dismissDialog(TorvevikConstants.dialog.progressDialog);
							    if(detailAlert!=null && TorvevikAlertApplication.alertList!=null){
							    	
							    	// selectedAlert ends up referring to the fetched object;
							    	// AlertDetailActivity reads the alert from this static.
							    	selectedAlert= new AlertInfo();
							    	selectedAlert = detailAlert;
								    Intent alertDetailInent = new Intent(AlertHistoryActivity.this,AlertDetailActivity.class);
									startActivityForResult(alertDetailInent,0);
								}}
						}		
						
					}.execute();
					}
					else {
						if(TorvevikAlertApplication.alertList==null) refreshAlarmList(true,forResumePatientCount);
						Intent alertDetailInent = new Intent(AlertHistoryActivity.this,AlertDetailActivity.class);
						// The detail screen reads selectedAlert, which here is the tapped row's
						// own object, so changes made there show in the list.
						selectedAlert= new AlertInfo();
				    	selectedAlert = currentAlert;
						startActivityForResult(alertDetailInent,0);
					}				
				}	
				catch(Exception e)
				{
					if(TorvevikAlertApplication.torvevikLogger != null) TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while selecting an alarm from list", "AlertHistoryActivity", "onItemClick()"); 
				}
		}	   

	/**
	 * The options menu is cleared before the superclass prepares it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Acts on the resultCode, not the requestCode, so any child started for result can trigger
	 * these actions. The refresh menu id reloads row 1, 10 and 1000 close the screen, 100 marks
	 * the popup closed with no new or reminder alert, 199 logs out and closes, and 1110 clears the
	 * network-error flag, which was already cleared above.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		super.onActivityResult(requestCode, resultCode, data);
		TorvevikAlertApplication.settings.isNetworkError=false;
		switch (resultCode)
		{
		case R.id.screen_alert_history_menu_refresh:
			refreshAlarmList(false, 1);
			break;

		case 10:
			closeActivity();
			break;
		case 100:
			PopupActivity.close=true;
			PopupActivity.isNewAlert = false;
			PopupActivity.isReminderAlert=false;
			break;
		case 199:
		{
			// The screen closes from the logout task's onPostExecute, after the progress dialog it
			// showed is dismissed.
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forwarding Confirmed. Logging out from Application", "AlertHistoryActivity", "onActivityResult()");
			new LogoutTask(this, false){
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if(AlertHistoryActivity.this.progressDialog != null && AlertHistoryActivity.this.progressDialog.isShowing()){
						AlertHistoryActivity.this.progressDialog.dismiss();
					}
					closeActivity();
				}
			}.execute(new Void[] {null, null});
			
		}break;
		case 1110:
			TorvevikAlertApplication.settings.isNetworkError=false;
			 break;
		case 1000:
			closeActivity();
			break;
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	/**
	 * Dialog button handler. When WSClient reports no network, server or alert network error and
	 * no network-error popup is visible, the click logs out: the result is set to the logout menu
	 * id and the screen closes. Otherwise only the popup-visible flags are cleared and the dialog
	 * dismissed, so the user stays on the list.
	 */
	public void onClick(DialogInterface dialog, int which) 
	{
		try {

			if (!WSClient.isNetworkError && !WSClient.isServerError&& !WSClient.isAlertNetworkError&&!TorvevikAlertApplication.settings.isNetworkErrorPopUpVisible&&!TorvevikAlertApplication.networkErrorPopupVisible) {
				dialog.dismiss();
				setResult(R.id.common_menu_logout);
				closeActivity();
			} else {
					TorvevikAlertApplication.settings.isNetworkErrorPopUpVisible=false;
				    TorvevikAlertApplication.networkErrorPopupVisible = false;
					dialog.dismiss();
			}
			} catch (Exception ex) {
			}

	}

	/**
	 * Handles relaunches from notifications, which reach this instance through CLEAR_TOP.
	 * REMOVE_POPUP comes from INFO type 4 and closes the popup; VIEW_ALERT is the new-alert
	 * notification's action; BATTERY_LOW is the action the reminder notification uses, so it opens
	 * the first reminder through myReminder. An intent without an action goes straight to the
	 * superclass.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			if(intent.getAction() == null)
			{
				super.onNewIntent(intent);
				return;
			}
		if(intent.getAction().equals("com.torvevik.alert.REMOVE_POPUP"))
		{	
			if(nm != null)
			{
				nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);
				nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);}
			PopupActivity.close = true;
			PopupActivity.isNewAlert = false;
			PopupActivity.isReminderAlert=false;
		}
		else if(intent.getAction().equals("com.torvevik.alert.VIEW_ALERT"))
		{
			if(nm != null)
			{
				nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);
				nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
			}
			PopupActivity.close = true;
			PopupActivity.isNewAlert = false;
			PopupActivity.isReminderAlert=false;
			isnotification = true;
			Intent i = new Intent("com.torvevik.alert.DELETE_ALERT");
			sendBroadcast(i);
			// For users with auto-logout and a nonzero logout time, the inherited inactivity timer
			// is stopped and the logout dialog shown, unless a logout dialog already exists.
			if((TorvevikAlertApplication.loginUser.isAutoLogout)&&(logoutDialog == null)&&(TorvevikAlertApplication.settings.logoutTime != 0))
			{
				stopAutoLogoutTimer();
				showLogoutDialog();
			}
		}
		else if(intent.getAction().equals("com.torvevik.alert.BATTERY_LOW"))
		{
			// While a reminder is shown, the shown-bed list is emptied, ringing is reset through
			// DELETE_ALERT and the reminder notification removed before the alert is opened.
			if(pushReceiver.isReminderShown==true){
				displayReminder=null;
				displayReminder = new ArrayList<Integer>();
			Intent i = new Intent("com.torvevik.alert.DELETE_ALERT");
			sendBroadcast(i);
			nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
			
			}
			myReminder();
			
			try{
			
				// Rebuilding the adapter redraws the rows, including the status myReminder may
				// have just changed.
				if(TorvevikAlertApplication.alertList!=null){
			alertHistoryView.setAdapter(new AlertHistoryAdapter(TorvevikAlertApplication.alertList));}}catch(Exception e){}
		} 
		
		}catch (Exception e) {
			Log.e("Error", "Error in AlertHistoryActivity:onNewIntent()");
			
		}
		super.onNewIntent(intent);
	}
	
	/**
	 * Dismisses dialogs so none outlives the window, releases the screen wake lock and unregisters
	 * the battery receiver. super.finish is reached only through closeActivity, which runs here
	 * when a logout dialog exists; without one this override does the cleanup but does not finish
	 * the activity itself.
	 */
	@Override
	public void finish()
	{
		try
		{
			if(messageDialog != null && messageDialog.isShowing())
			{
				messageDialog.dismiss();
			}
			if(alert != null && alert.isShowing())
			{
				alert.dismiss();
			}
			if(progressDialog!= null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if(MessageHandler.dlg != null && MessageHandler.dlg.isShowing())
			{
				MessageHandler.dlg.dismiss();
			}
			// A logout dialog in existence routes finishing through closeActivity, which performs
			// the full teardown and calls super.finish.
			if(logoutDialog !=null)
			{
				closeActivity();
			}
			
			releaseFull();
			if(batteryLevelReceiver != null)
			unregisterReceiver(batteryLevelReceiver);
		}
		catch (Exception ex){
			if(ex != null){
				Log.e("Error", "Error in AlertHistoryActivity:finish() "+ex.toString());
			}
		}
		
		
	}
	/**
	 * Ends the screen. It first cancels the Wi-Fi logout timer, unregisters the auto-logout
	 * receiver, clears the shared lists and dismisses dialogs. In patient-history mode it then
	 * resets that mode and finishes; otherwise it also cancels notifications, stops ringing,
	 * unregisters the push receiver, marks the push service offline, releases the locks, stops the
	 * threads and unregisters the Wi-Fi monitor.
	 */
	@Override
	protected void closeActivity()
	{
		try
		{
			if(autoLogoutTimer != null)
			{
				autoLogoutTimer.cancel();
			}
			autoLogoutTimer = null;
			if(wifiReceiver != null){
			 getApplicationContext().unregisterReceiver(wifiReceiver);
			 wifiReceiver = null;}
		}
		catch (Exception e) 
		{
			
		}
		try 
		{
			if(TorvevikAlertApplication.acknowledgedAlertList != null)
			{
				TorvevikAlertApplication.acknowledgedAlertList = null;
			}
			if(messageDialog != null && messageDialog.isShowing())
			{
				messageDialog.dismiss();
			}
			if(alert != null && alert.isShowing())
			{
				alert.dismiss();
			}
			if(progressDialog!= null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			if(MessageHandler.dlg != null && MessageHandler.dlg.isShowing())
			{
				MessageHandler.dlg.dismiss();
			}
			TorvevikAlertApplication.alertList = null;
			alertListAdapter = null;
			reminderList =null;
			displayReminder =null;
			
		}
		catch (Exception ex){}
		
		// Only the patient-history statics are reset here; receivers, locks and threads stay with
		// the screen they were started from.
		if(showPatientHistory) {
			showPatientHistory = false;
			bedName = "";
		}else{
		try 
		{
			if(nm != null)
			{
				nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);
				
				nm.cancel(TorvevikConstants.NotificationIds.WIFI_STATUS_ALERT_ID);
				nm.cancel(TorvevikConstants.NotificationIds.BATTERY_LOW);
				if(pushReceiver != null && pushReceiver.isReminderShown==true){	
					nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
				}
				// DELETE_ALERT makes the push receiver reset its ringtone counters and release the
				// player before it is unregistered below.
				Intent  i = new Intent("com.torvevik.alert.DELETE_ALERT");
				sendBroadcast(i);
				
			}if(pushReceiver != null)
			{
				Log.d("Notification", "Notification receiver is stopped. AlertHistoryActivity:closeActivity()");
				unregisterReceiver(pushReceiver);
				pushReceiver = null;
			}
			// The remote service is told to go offline; a null binder makes this line throw, and
			// the exception is caught and logged below.
			TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_OFFLINE);
		}
		catch (RemoteException e) 
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("RemoteException in stopping Push Client Service", "AlertHistoryActivity", "CloseActivity()", e);
		}
		catch (Exception e)
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in stopping Push Client Service", "AlertHistoryActivity", "CloseActivity()", e);
		}
		
		try
		{
			// Only the release depends on isHeld; the reference is cleared whenever a lock
			// existed, so acquireLockOnWifi creates a fresh one next time.
			if(wifiLock != null)
			{
				if(wifiLock.isHeld())
					
					wifiLock.release();
					wifiLock = null;
			}
			// In this branch the wake lock reference is cleared whether or not a lock was present,
			// again letting acquireLockOnWifi create a new one.
			if(TorvevikAlertApplication.settings.isWakeLockEnabled)
			{
				if(mWakeLock != null)
					mWakeLock.release();
					mWakeLock = null;
			}
			
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Stopping all background threads", "AlertHistoryActivity", "CloseActivity()");
			// The refresh threads catch an interrupt in their sleep and then see the stop flag, so
			// interrupting after setStop ends their loops without waiting out the interval;
			// clearing the static lets startAllBackgroundThreads create new ones later.
			if(reminderThread != null)
			{
				reminderThread.setPause(true);
				reminderThread.setStop(true);
				reminderThread.interrupt();
				reminderThread = null;
			}
			
			if(refreshAlertListThread != null)
			{
				refreshAlertListThread.setStop(true);
				refreshAlertListThread.interrupt();
				refreshAlertListThread = null;
			}
			if(refreshNetworkThread != null)
			{
				
				refreshNetworkThread.setStop(true);
				refreshNetworkThread.interrupt();
				refreshNetworkThread = null;
			}
			if(refreshUnAckAlertListThread != null)
			{
				
				refreshUnAckAlertListThread.setStop(true);
				refreshUnAckAlertListThread.interrupt();
				refreshUnAckAlertListThread = null;
			}
			// Unregistered under the same isOSWiFiIntents test that governed its registration.
			if(wifiMonitor != null && TorvevikAlertApplication.settings.isOSWiFiIntents == 1)
			{
				unregisterReceiver(wifiMonitor);
				wifiMonitor = null;
			}	
		}
		catch (Exception e) 
		{ 
			if(TorvevikAlertApplication.torvevikLogger != null)
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while closing alarm history screen", "AlarmHistoryActivity", "closeActivity()", e);
		}
		}//ENDING ELSE OF "showPatientHistory" variable check
		super.finish();
	}

	
	/**
	 * Opens the first reminder's alert when displayReminder exists and no popup is flagged. An
	 * unread alert is reported as RECEIVED AT MOBILE through UpdateAlertStatusTask, which captures
	 * myAlert when constructed, and the local status changes at once.
	 */
	public void myReminder(){
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Updating reminders ", "RefreshAlertListThread","run()");
		// Both operands of the non-short-circuit & are evaluated; the result is true only when the
		// list exists and ispopup is false.
		boolean check=(displayReminder!=null)&(!ispopup);
		if(check){
			myAlert =firstreminderAlert;
			if(myAlert != null && !myAlert.isRead())
			{
				new Thread("Update Alert Status")
				{	@Override
					public void run()
						{
					// The flag stays false until the task's onPostExecute writes the server's
					// answer onto this alert.
					myAlert.isStatusUpdatedToServer = false;
					 new UpdateAlertStatusTask("RECEIVED AT MOBILE",myAlert.alertId).execute(new Void[]{null,null});
						}
				}.start();
				myAlert.alertStatus = "RECEIVED AT MOBILE";
			}
			// Alerts without a reason go through the detail request before the detail screen shows
			// them; alerts with a reason open at once with myAlert as selectedAlert.
			if(myAlert.alertReason.equals(""))
			{
				new AsyncTask<Void, Void, AlertInfo>()
				{
					@SuppressWarnings("deprecation")
					@Override
					protected void onPreExecute()
					{ 
						showDialog(TorvevikConstants.dialog.progressDialog);
						progressDialog.setMessage("Loading alarm detail...");								
						super.onPreExecute();
					}
					
					@Override
					protected AlertInfo doInBackground(Void... params) 
					{
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("GetAlertDetails Called", "ALertHistoryActivity", "myReminder()");
						AlertInfo ackAlert = new WSClient(AlertHistoryActivity.this).doGetAlertDetail(progressDialog, messageHandler, myAlert);
						return ackAlert;
					}
					
					@SuppressWarnings("deprecation")
					@Override
					protected void onPostExecute(AlertInfo detailAlert)
					{
						if(progressDialog != null && progressDialog.isShowing())
						{
							dismissDialog(TorvevikConstants.dialog.progressDialog);
							if(detailAlert != null && TorvevikAlertApplication.alertList != null){
								selectedAlert = new AlertInfo();
								selectedAlert = detailAlert;
								Intent alertDetailInent = new Intent(AlertHistoryActivity.this,AlertDetailActivity.class);
								startActivityForResult(alertDetailInent,0);
							}
						}
					}
				}.execute();
			}
			else
			{
				Intent alertDetailInent = new Intent(AlertHistoryActivity.this,AlertDetailActivity.class);
				selectedAlert = new AlertInfo();
				selectedAlert = myAlert;
				startActivityForResult(alertDetailInent,0);
			}
		}
	}
	
	
	/**
	 * Registers the battery receiver once; later calls, which RefreshNetworkThread makes on each
	 * pass of its loop, return at the guard. The receiver stores the percentage and updates
	 * isBattaryLevelShown as the level crosses the configured threshold.
	 */
	private void batteryLevel() {
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Battery check started", "AlertHistoryActivty", "batteryLevel()");
		if(batteryLevelReceiver != null)
			return;
		try
	    {
	        batteryLevelReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            
	            
	            // Percentage is level * 100 / scale in integer arithmetic, so level 45 on a scale
	            // of 200 gives 4500 / 200 = 22. A broadcast missing either extra keeps the
	            // previous value.
	            int rawlevel = intent.getIntExtra("level", -1);
	                int scale = intent.getIntExtra("scale", -1);
	                
	                if(rawlevel >= 0 && scale > 0)
	                {
	                            batteryLevel = (rawlevel * 100) / scale;
	                }
	            // With a threshold of 15, a drop to 15 sets the flag; it stays set through 14 or
	            // 15 and clears only when the level reaches 16 or more.
	            if(!isBattaryLevelShown && batteryLevel <= TorvevikAlertApplication.settings.batteryLevel)
	            {
	                isBattaryLevelShown = true;
	            }
	            //if Battery level is OK, then change flag to false
	            else if(isBattaryLevelShown && batteryLevel > TorvevikAlertApplication.settings.batteryLevel)
	            {
	                isBattaryLevelShown = false;
	            }
	            }
	        };
	        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	        // ACTION_BATTERY_CHANGED is sticky, so registering returns its last broadcast right
	        // away.
	        batteryStatus = registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	    }
	    catch (Exception e) {
	    	TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in battery level", "AlertHistoryActivity", "batteryLevel()", e);
	    }
	}
	
	/**
	 * Wakes the screen for a new alert with a dim screen lock that causes wakeup, disables the
	 * keyguard and schedules the release. It is synchronized with releaseFull, which the timer
	 * thread calls, so both work on the same static lock.
	 */
	private synchronized void acquireFull()
	{
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Power lock acquired", "AlertHistoryActivity", "acquireFull()");
		PowerManager mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		int flags = PowerManager.SCREEN_DIM_WAKE_LOCK;
		flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
		try
		{
			// The new lock is acquired before the old one is released, so the screen stays held
			// throughout the swap.
			PowerManager.WakeLock previousLock = mScreenWakeLock;
			mScreenWakeLock = mPm.newWakeLock(flags, "AlertHistory.full");
			mScreenWakeLock.setReferenceCounted(true);
			mScreenWakeLock.acquire();
			// A screen lock left by an earlier alert is released once the new one is held.
			if ((previousLock != null) && previousLock.isHeld())
			{
				previousLock.release();
			}
			Log.d("wakelock", "Power lock acquired AlertHistoryActivity:acquireFull()");
		}
		catch(Exception e){
			Log.e("wakelock", "Exception while aquiring wake lock in AlertHistory.");
		}
		try 
		{
			KeyguardManager mKG = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			// The lock is kept so releaseFull can enable the keyguard again.
			if (mKeyguardLock == null)
			{
				// Created once and reused, so releaseFull re-enables through the same object that
				// disabled the keyguard.
				mKeyguardLock = mKG.newKeyguardLock("TAG");
			}
			mKeyguardLock.disableKeyguard();
		}
		catch (Exception e) 
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in acquiring lock", "AlertHistoryActivity", "AcquireFull()", e);
		}
		handleTimeout();
	}
	
	/**
	 * Schedules releaseFull on a new Timer after screenTime seconds; the task cancels its own
	 * timer after running so the timer thread ends.
	 */
	public void handleTimeout()
	{
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Log.d("wakelock", "AlertHistory:handleTimeout()");
				releaseFull();
				timer.cancel();
			}
		};
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Power lock will be released after "+TorvevikAlertApplication.settings.screenTime+" seconds", "AlertHistoryActivity", "handleTimeout()");
		// The delay is in milliseconds, so a screenTime of 30 gives 30 * 1000 = 30000 ms.
		timer.schedule(task, (TorvevikAlertApplication.settings.screenTime * 1000));
	}
	
	/**
	 * Releases the screen lock when held and clears its reference, then re-enables the keyguard.
	 * The keyguard lock object itself is kept for the next acquireFull.
	 */
	public synchronized void releaseFull()
	{
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Releasing power lock", "AlertHistoryActivity", "releaseFull()");
		if ((mScreenWakeLock != null) && (mScreenWakeLock.isHeld()))
		{
			try
			{
				mScreenWakeLock.release();
				Log.d("wakelock", "Powerlock released AlertHistoryActivity :releaseFull()");
			}
			catch(Exception e){
				Log.e("wakelock", "Exception while releasing wake lock in AlertHistory");
			}
			mScreenWakeLock = null;
		}
		// The keyguard disabled in acquireFull is enabled again with the screen lock's release.
		if (mKeyguardLock != null)
		{
			try
			{
				mKeyguardLock.reenableKeyguard();
			}
			catch(Exception e){
				Log.e("wakelock", "Exception while enabling keyguard in AlertHistory");
			}
		}
	}
		
	/**
	 * Method which will prepare appropriate message for message dialog and show it
	 * @param message String representing message that has to shown by this method
	 */
	public void showMessageDialog(String message)
	{
		// A dialog still showing is dismissed and replaced, so one message is on screen at a time;
		// the new one is shown only while the activity is not finishing, so no window is added for
		// an activity being torn down.
		if(messageDialog != null && messageDialog.isShowing()) 
		{
			messageDialog.dismiss();
			messageDialog = null;
		}
		
		messageDialog = new Dialog(this);
		messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		messageDialog.setContentView(R.layout.dialog_login_message);
		
		TextView txtMessage = (TextView)messageDialog.findViewById(R.id.txtMessage);
		txtMessage.setText(""+message);
		
		Button messageOk = (Button)messageDialog.findViewById(R.id.messageOk);
		messageOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				messageDialog.dismiss();
			}
		});
		if(!isFinishing())
		{
			messageDialog.show();
		}
	}

	/**
	 * Adapter over the shared alert list. ArrayAdapter keeps the list object it is given, which is
	 * why the download and segment code build a new adapter when
	 * TorvevikAlertApplication.alertList is replaced. The view fields hold the row built last.
	 */
	public class AlertHistoryAdapter extends ArrayAdapter<AlertInfo> {

		TextView patientName = null;
		TextView alertStatus = null;
		TextView date = null;
		TextView time = null;
		TextView bedNo = null;
		TextView lblBed = null;
		TextView nurse = null;
		TextView labelStatus = null;
		TextView labelNurse = null;
		LinearLayout timeLayout = null;
		LinearLayout bedDetails = null;
		
		AlertHistoryAdapter(ArrayList<AlertInfo> listAlerts) {
			super(AlertHistoryActivity.this, R.layout.alert_history_row, listAlerts);
		}

		/**
		 * Builds a new row on each call, ignoring convertView, and fills it from the alert: name,
		 * date, time, bed, background colour, status text, nurse and level icon. Exceptions are
		 * logged and the row as far as it was filled is returned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			@SuppressLint("InflateParams")   
			View rowView = null;
						
			try {

				// get instance of alert info
				AlertInfo alertInfo = getItem(position);

				// inflate alert history row layout
				rowView = LayoutInflater.from(AlertHistoryActivity.this).inflate(R.layout.alert_history_row, null);

				// The tag is the alert's rowNumber, which the scroll listener compares with
				// alertPrev to detect the top of the page.
				rowView.setTag(alertInfo.rowNumber);

				// initialize all text views
				patientName = (TextView) rowView.findViewById(R.id.lblPatientName);
				alertStatus = (TextView) rowView.findViewById(R.id.lblStatus);
				labelStatus = (TextView) rowView.findViewById(R.id.labelstatus);
				labelNurse = (TextView) rowView.findViewById(R.id.labelPrimaryNurse);
				timeLayout = (LinearLayout)rowView.findViewById(R.id.timeLayout);
				date = (TextView) rowView.findViewById(R.id.lblDate);
				time = (TextView) rowView.findViewById(R.id.lblTime);
				bedNo = (TextView) rowView.findViewById(R.id.lblBedValue);
				lblBed = (TextView) rowView.findViewById(R.id.lblBed);
				nurse = (TextView) rowView.findViewById(R.id.lblPrimaryNurse);
				ibAlertNumber = (ImageButton) rowView.findViewById(R.id.ibAlertLevelNumber);
				bedDetails = (LinearLayout) rowView.findViewById(R.id.llbed);
				
				
				
				// Level 6 rows show the text after the first colon of alarmReason as their name,
				// so "Lab:Potassium" gives "Potassium", or "-" when there is no colon, and hide
				// the bed details.
				if(alertInfo!=null && alertInfo.alertLevel==6){								
					try {
						if(!alertInfo.alarmReason.equalsIgnoreCase("") && alertInfo.alarmReason.contains(":")){
							patientName.setText(""+alertInfo.alarmReason.substring(alertInfo.alarmReason.indexOf(":")+1));
						}else{
							patientName.setText("-");
						}
						
					} catch (Exception e) {
						
					}
					bedDetails.setVisibility(View.GONE);
				}
				else if( alertInfo.patient != null ) {
					patientName.setText(""+alertInfo.patient.patientName);									 
				}
			
				try {

					// set time and date
					String parsedValue = ""+ TorvevikAlertUtils.newDateFormat(alertInfo.time);
					
					// The formatted time is split at fixed offsets: the first 10 characters are
					// the date, and the text from index 11, after the separator at index 10, is
					// the time.
					date.setText(parsedValue.substring(0,10));  
					time.setText(parsedValue.substring(11));
					bedNo.setText(alertInfo.patient.bedName);
				} catch (Exception e) {
					Log.e("Error", "Error while parsing alarm date and time AlertHistoryAdapter:getView()");
				}
				
				
				//set alert color
				if (TorvevikAlertApplication.settings.isDemo) {
					// Background colour in demo mode: this block and the one after it can both set
					// it, and the level switch further down runs last, so for demo levels 1 to 5
					// that switch decides.
					if (alertInfo.isLabSupported && alertInfo.alertReason.equalsIgnoreCase("WBC High")) { 
						timeLayout.setBackgroundColor(Color.RED);
					} else if (position == 2) {
						timeLayout.setBackgroundColor(Color.GRAY);
					} else if (position == 3) {
						timeLayout.setBackgroundColor(Color.BLUE);
					} else if(position == 6) {
						timeLayout.setBackgroundColor(Color.parseColor("#90EE90"));
						alertInfo.alertReason = "WBC High";
					}
					
				} else {
					if(alertInfo.isLabSupported){
							timeLayout.setBackgroundColor(Color.RED);
					}
				}
				// Outside demo mode, lab-supported rows end up red and other rows take their alert
				// setting's colour.
				if (alertInfo.isLabSupported) {
				if (TorvevikAlertApplication.settings.isDemo && alertInfo.alertReason.equalsIgnoreCase("WBC High")) {
					timeLayout.setBackgroundColor(Color.GREEN);
				} 
				timeLayout.setBackgroundColor(Color.RED);
				} else if(TorvevikAlertApplication.settings.isDemo && position == 2){
					timeLayout.setBackgroundColor(Color.GRAY);
				} else if(TorvevikAlertApplication.settings.isDemo && position == 3){
					timeLayout.setBackgroundColor(Color.BLUE);
				} else if(TorvevikAlertApplication.settings.isDemo && position == 6) {
					timeLayout.setBackgroundColor(Color.parseColor("#90EE90"));
					alertInfo.alertReason = "WBC High";
				} else {
					try {
						timeLayout.setBackgroundColor(alertInfo.setting.alertColor); 
					} catch (Exception e) {
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exceptin in Alert Settings", "AlertHistoryAdapter", "getView()", e);
					}
				}
				
				//unread alerts get white text on a black row
				if(!alertInfo.isRead()){					
					// Unread rows get white text on a black background.
					patientName.setTextColor(Color.WHITE);
					alertStatus.setTextColor(Color.WHITE);
					nurse.setTextColor(Color.WHITE);
					labelStatus.setTextColor(Color.WHITE);
					labelNurse.setTextColor(Color.WHITE);
					
					rowView.setBackgroundColor(Color.BLACK);
				}
				
				
				// grey out escalated, silenced or cancelled alerts
				if (alertInfo.alertStatus.equals("ALERT ESCALATED") || alertInfo.isEscalatedAlert || alertInfo.alertStatus.equals("MONITOR SILENCED") || alertInfo.alertStatus.equals("MONITOR CANCELLED") || alertInfo.alertStatus.equals("ACK CANCELED ESCALATED")) {
					
					
					// Escalated or ack-cancelled-escalated rows turn grey unless someone
					// acknowledged the alert, and the nurse column shows "--".
					if (alertInfo.alertStatus.equals("ALERT ESCALATED")	|| alertInfo.alertStatus.equals("ACK CANCELED ESCALATED")) {
						
						//checking alert ack is escalated or cancel escalated than change color of text to detect that alert is cancel or escalated  
						if(!alertInfo.isAlertAcknowledgedBySomeOne){
							patientName.setTextColor(Color.GRAY);
							alertStatus.setTextColor(Color.GRAY);
							nurse.setTextColor(Color.GRAY);
							labelStatus.setTextColor(Color.GRAY);
							labelNurse.setTextColor(Color.GRAY);									
						}
						nurse.setText("--");
							
					} else if (alertInfo.isAlertEscalatedBySystem && !alertInfo.isAlertAcknowledgedBySomeOne && alertInfo.alertStatus.equals("SENT TO MOBILE")) {
						// Escalated by the system while still sent to the mobile and not
						// acknowledged: the row is greyed and shows no nurse.
						patientName.setTextColor(Color.GRAY);
						alertStatus.setTextColor(Color.GRAY);
						nurse.setTextColor(Color.GRAY);
						labelStatus.setTextColor(Color.GRAY);
						labelNurse.setTextColor(Color.GRAY);
						nurse.setText("--");
					} else if (alertInfo.alertStatus.equals("MONITOR SILENCED") || alertInfo.alertStatus.equals("MONITOR CANCELLED")) {
						patientName.setTextColor(Color.GRAY);
						alertStatus.setTextColor(Color.GRAY);
						nurse.setTextColor(Color.GRAY);
						labelStatus.setTextColor(Color.GRAY);
						labelNurse.setTextColor(Color.GRAY);
					}

				}

				// Acknowledged rows keep the layout's background; the rest are drawn black.
				if ((alertInfo.alertStatus.equals("ALERT ACKNOWLEDGED")) || (alertInfo.isAlertAcknowledgedBySomeOne)) {
					nurse.setText(alertInfo.acknowledgeBy);
				} else {
					rowView.setBackgroundColor(Color.BLACK);
				}

				rowView.setId(position);

				String value = "";
				
				// Status label, checked in this order: acknowledged, silenced, cancelled,
				// escalated, opened, and New for other statuses; the nurse column follows the same
				// choice.
				if ((alertInfo.alertStatus.equalsIgnoreCase("ALERT ACKNOWLEDGED")) || (alertInfo.isAlertAcknowledgedBySomeOne)) {
					value = "Acknowledged";
					nurse.setText(alertInfo.acknowledgeBy);
					if (TorvevikAlertApplication.settings.isDemo) {
						nurse.setText("Alex Rivera");
					}
				} else if (alertInfo.alertStatus.equalsIgnoreCase("MONITOR SILENCED")) {
					value = "Silenced";
					nurse.setText("--");
				} else if (alertInfo.alertStatus.equalsIgnoreCase("MONITOR CANCELLED")) {
					value = "Cancelled";
					nurse.setText("--");
				} else if (alertInfo.alertStatus.equalsIgnoreCase("ALERT ESCALATED") || alertInfo.isAlertEscalatedBySystem || alertInfo.alertStatus.equalsIgnoreCase("ACK CANCELED ESCALATED")) {
					value = "Escalated";
				 
					nurse.setText("--");
				} else if(alertInfo.alertStatus.equalsIgnoreCase("RECEIVED AT MOBILE")){
					value = "Opened";
					// Opened alerts show the logged-in user's first and last name in the nurse
					// column.
					nurse.setText(TorvevikAlertApplication.loginUser.userFirstName+" "+TorvevikAlertApplication.loginUser.userLastName);
				} 
				else if (!alertInfo.alertStatus.equalsIgnoreCase("ALERT ACKNOWLEDGED") && !alertInfo.alertStatus.equalsIgnoreCase("ALERT ESCALATED") && 
						!alertInfo.alertStatus.equalsIgnoreCase("ACK CANCELED ESCALATED") && !alertInfo.alertStatus.equalsIgnoreCase("RECEIVED AT MOBILE")) {
					value = "New";
					nurse.setText("--");
				}

				alertStatus.setText(value);
				
				//  setting alert color in demo
				if (TorvevikAlertApplication.settings.isDemo) {
					// Demo colours by level; level 4 also sets the reason once per process through
					// colorFlag.
					switch (alertInfo.alertLevel) {
					case 1:
						timeLayout.setBackgroundColor(Color.RED); 
						break;
					case 2:
						timeLayout.setBackgroundColor(Color.parseColor("#FFA500")); 
						break;
					case 3:
						timeLayout.setBackgroundColor(Color.BLUE); 
						break;
					case 4:
						if (colorFlag) {
							alertInfo.alertReason = "WBC High"; 
							colorFlag = false;
						} 
						timeLayout.setBackgroundColor(Color.parseColor("#90EE90")); 
						break;
					case 5:
						timeLayout.setBackgroundColor(Color.parseColor("#90EE90")); 
						break;
					default:
						break;
					}

				}

				
				/* set the alert level icon on the right side of each row */
				switch (alertInfo.alertLevel) {
				// Level icon for levels 1 to 6; other levels keep the layout's default background.
				case 1:
					ibAlertNumber.setBackgroundResource(R.drawable.ic_alarm_level_one);
					break;
				case 2:
					ibAlertNumber.setBackgroundResource(R.drawable.ic_alarm_level_two);
					break;
				case 3:
					ibAlertNumber.setBackgroundResource(R.drawable.ic_alarm_level_three);
					break;
				case 4:
					ibAlertNumber.setBackgroundResource(R.drawable.ic_alarm_level_four);
					break;
				case 5:
					ibAlertNumber.setBackgroundResource(R.drawable.ic_alarm_level_five);
					break;
				case 6:
					ibAlertNumber.setBackgroundResource(R.drawable.ic_alarm_level_six);	
					break;
				default: 
					break;
				}
				
			} catch (Exception e) {

				if (TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying alarm list", "AlertHistoryAdapter", "getView()", e);
				}

			}

			return rowView;
		}
	}



	/**
	 * Demo tone: indexes 0, 1 and 2 select the three demo alarm sounds and other values the
	 * default alert sound. The music stream is set to its maximum first, and onCompletion releases
	 * the player once it ends.
	 */
	public void myRingCtone(int AlertLevel) {		
		Uri uri = Uri.parse(""); 
		
		if(AlertLevel==0){
			uri = Uri.parse("android.resource://com.torvevik.alert/raw/alertcrisis_alarm_noise");
		}else if(AlertLevel==1){
			uri = Uri.parse("android.resource://com.torvevik.alert/raw/alertwarning_alarm_noise");
		}else if(AlertLevel==2){
			uri = Uri.parse("android.resource://com.torvevik.alert/raw/alertadvisory_alarm_noise");
		}else{
			uri = Uri.parse("android.resource://com.torvevik.alert/raw/alertalert1");
		}
		
		
		MediaPlayer mMediaPlayer = MediaPlayer.create(this, uri);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The volume change affects the whole music stream, not only this player.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); 
		mMediaPlayer.start();

		mMediaPlayer.setOnCompletionListener(this);

	}

	

	@Override
	public void onCompletion(MediaPlayer player) {
		try {
			player.release();
		} catch(IllegalStateException e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IllegalState Exception while playing ringtone", "AlertHistoryActivity", "onCompletion()", e);
		} catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while playing ringtone", "AlertHistoryActivity", "onCompletion()", e);
		}

	}

	/**
	 * Start thread for demo alert after a 30 second delay
	 */
	public void startAllDemoThreads() {
		
		// PopUpThread is created now but started by a helper thread after 30 seconds. If
		// stopAllDemoThreads clears mythread during that wait, start throws on null, the catch
		// swallows it and no demo popups begin.
		try {

			mythread = new PopUpThread();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mythread != null) {
						Log.d("popupthread", " Popup thread started isDemo"+TorvevikAlertApplication.settings.isDemo);
					}
					try {
						mythread.start();
					} catch (Exception e) {
					}
				}
			}
					).start();


		} catch (Exception e) {
			if (e != null)
				Log.e("Error", "");
		}

	}
	

	/**
	 * Flags the demo thread to stop and interrupts its 120-second sleep so its loop ends promptly.
	 */
	public void stopAllDemoThreads() {
		

		try {
			if (mythread != null) {
				mythread.setStop();
				mythread.interrupt();
				mythread = null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Starts a one-shot countdown of autoLogoutOnWifiMinutes when none is running and the setting
	 * is positive; 5 minutes gives 5 * 60 * 1000 = 300000 ms. Repeated disconnect broadcasts
	 * therefore do not restart it. When it finishes it runs a logout task, closes the screen and
	 * opens the login screen.
	 */
	private void startAutoLogoutTimer() {		

		try {
			if(autoLogoutTimer == null) {
				if(TorvevikAlertApplication.settings.autoLogoutOnWifiMinutes>0) {
					Log.d("AutoLogOut", "AutoLogout timer started");
					autoLogoutTimer = new CountDownTimer(TorvevikAlertApplication.settings.autoLogoutOnWifiMinutes*60*1000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {  } 

						@Override
						@SuppressLint("InlinedApi")
						public void onFinish() {
							Log.d("AutoLogOut", "AutoLogout timer completed");
							try {
							
								if(TorvevikAlertApplication.torvevikLogger != null) {
									TorvevikAlertApplication.torvevikLogger.writeInfoLog("Logging out as device was out coverage area for " + TorvevikAlertApplication.settings.autoLogoutOnWifiMinutes, "AlertHistoryActivity", "startAutologoutTimer()");
								}
													
								new LogoutTask(AlertHistoryActivity.this, true).execute(new Void[] { null, null });

								closeActivity();
								
								Intent intent;
								
								intent = new Intent(AlertHistoryActivity.this, LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

							} catch(Exception e) {
								Log.e("Error", "Error occured while loggin out an application");
							}
						}
					};
					autoLogoutTimer.start();
				}
			} 
		
		} catch(Exception e) {

		}

	}

	// Not named stopAutoLogoutTimer: as an override it stopped this timer for MainActivity's inactivity timer.
	public void stopWifiLogoutTimer() {

		// Cancels the countdown when connectivity returns and clears the reference, so the next
		// disconnect starts a full new countdown.
		try {
			
			Log.d("AutoLogOut", "AutoLogout timer stopped");
			if(autoLogoutTimer != null) {
				autoLogoutTimer.cancel();
			}
			autoLogoutTimer = null;
			
		} catch(Exception e) {
			if(e!= null)
				Log.e("Error", "Exceptione while stoping auto log out timer on no WiFi " + e.toString());
		}
	}

	/**
	 * Fetches the unacknowledged alerts for ackBedsList without a progress dialog; onStart and
	 * RefreshUnAckAlertListThread start it. A non-null result replaces allAlertList, and a
	 * non-empty one also resets ReminderService.totalRemindersGenerated to 0.
	 */
	private class DownloadUnAcknoledgedAlertTask extends AsyncTask<Void, Void, ArrayList<AlertInfo>>
	 {
		 
		 
 		@Override
 		protected void onPreExecute() 
 		{ 			
 			super.onPreExecute();
 		}

		@Override
		public ArrayList<AlertInfo> doInBackground(Void ...params) 
		{			
			ArrayList<AlertInfo> alarmList = null;
			try
			{
				WSClient wsClient = new WSClient(AlertHistoryActivity.this);
				alarmList = wsClient.doGetUnAcknoledgedAlertList(null, messageHandler, ackBedsList);  
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Calling GetUnAcknowledgedAlertList", "DownloadUnAcknoledgedAlertTask", "doInBackground()");
			}
			catch(Exception e)
			{
				// cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, so the
				// stored list is left alone.
				cancel(false);
			}
				 
			// A failure returns null or cancels the task, and allAlertList keeps its value either way.
			return alarmList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AlertInfo> reminderAlertList)
		{
			try
			{
				// An empty list still replaces allAlertList; only the reminder counter reset needs
				// at least one alert.
				if(reminderAlertList != null)
				{
					TorvevikAlertApplication.allAlertList = reminderAlertList;
									
					if(TorvevikAlertApplication.allAlertList.size() > 0)
					{
						Log.d("Remi", "DownloadUnAck:onPostExecute() reminderList is NOT NULL");
						ReminderService.totalRemindersGenerated = 0;
						
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("ReminderList size=" + reminderAlertList.size(), "DownloadUnAcknoledgedAlertTask", "doInBackground()");
					}
				}
				else
				{
					Log.d("Remi", "DownloadUnAck:onPostExecute() reminderList is null");
					
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("ReminderList is null", "DownloadUnAcknoledgedAlertTask", "doInBackground()");
				}
			}
			catch(Exception e)
			{
				
			}
		}
	 }
	
	/**
	 * Downloads one page of the history starting at the given row and applies it to the screen.
	 * The constructor flag separates user-initiated loads, which show and later dismiss the
	 * progress dialog, from background refreshes.
	 */
	private class DownloadAlertTask extends AsyncTask<Integer, Void, ArrayList<AlertInfo>> 
	{
		private boolean fromThread = false;
		 public DownloadAlertTask(boolean fromThread)
		 {
			 this.fromThread = fromThread;
		 }
		 
 		@Override
 		protected void onPreExecute() 
 		{ 			
 			try
 			{
 				if(!fromThread)
 				{
 					showDialog(TorvevikConstants.dialog.progressDialog);
 					progressDialog.setMessage("Loading alarm list...");
 				}
 			}
 			catch(Exception e)
 			{
 				Log.e("Error", "Error on DownloadAlert:onPreExecute()");
 			}
 			
 			super.onPreExecute();
 		}

		@Override
		public ArrayList<AlertInfo> doInBackground(Integer ...rowCount) 
		{			
			ArrayList<AlertInfo> alertList = null;
			
			try
			{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("GetAlertHistory called Thread=" + fromThread + " RowCount=" + rowCount[0], "DownloadAlertTask", "doInBackground()");
				Log.d("PatientHistory", "doInBackground(): showPatientHistory=" + showPatientHistory + " bedName=" + bedName);
				
				// Patient-history mode filters by bedName with the last argument true; the regular
				// list sends an empty bed and false. The progress dialog is passed only for
				// user-initiated loads.
				if(showPatientHistory)
				{
					if(fromThread)
					{
						WSClient wsClient = new WSClient(AlertHistoryActivity.this);
						alertList = wsClient.doGetAlertList(null, messageHandler, rowCount[0], bedName, true);
					}
					else
					{
						WSClient wsClient = new WSClient(AlertHistoryActivity.this);
						alertList = wsClient.doGetAlertList(progressDialog, messageHandler, rowCount[0], bedName, true);
					}
				}
				else
				{
					if(fromThread)
					{
						WSClient wsClient = new WSClient(AlertHistoryActivity.this);
						alertList = wsClient.doGetAlertList(null, messageHandler, rowCount[0], "", false);					
					}
					else
					{
						WSClient wsClient = new WSClient(AlertHistoryActivity.this);
						alertList = wsClient.doGetAlertList(progressDialog, messageHandler, rowCount[0], "", false);
					}
				}
			}			
			catch(Exception e)
			{
				if(TorvevikAlertApplication.torvevikLogger != null)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error while calling web service to updated alarm list", "AlertHistoryActivity:DownloadAlertTask", "doInBackground()", e);
				}					
			}
								
			return alertList;
		}
		
		/**
		 * Stores the page in the shared lists according to the view, rebuilds the adapter, and
		 * sets up Next, Previous and the counter from the first and last rows. An empty or failed
		 * result keeps the earlier list on screen unless a user-initiated load finds nothing to
		 * show.
		 */
		@Override
		protected void onPostExecute(ArrayList<AlertInfo> alertList)
		{
			super.onPostExecute(alertList);
			
			try
			{
				// A page with rows closes a no-alarms message still on screen.
				if(alertList != null && alertList.size() > 0 && messageDialog != null && messageDialog.isShowing())
					messageDialog.dismiss();
				
				// A failed user load clears the dialog's cancel mark so the next load starts
				// clean.
				if(alertList == null && progressDialog != null && progressDialog.isCancel && !fromThread)
					progressDialog.isCancel = false;
										  						
				TorvevikAlertApplication.keepNetworkErrorDialog = false;
					
				// In the unread view outside demo mode, an empty or failed download clears both
				// shared lists.
				if(isViewUnread)
				{
					if(!TorvevikAlertApplication.settings.isDemo)
					{
						if(alertList != null && alertList.size() > 0)
						{
							TorvevikAlertApplication.alertList = alertList;
							TorvevikAlertApplication.allAlertListGlobal = alertList;
						}
						else
						{
							TorvevikAlertApplication.alertList = null;
							TorvevikAlertApplication.allAlertListGlobal = null;
						}
					}
					else
					{
						// In demo mode the unread view is derived locally from allAlertListGlobal
						// rather than from the download.
						if(TorvevikAlertApplication.allAlertListGlobal != null && TorvevikAlertApplication.allAlertListGlobal.size() > 0)
						{
							TorvevikAlertApplication.alertList = new ArrayList<AlertInfo>();
							
							for(AlertInfo alert : TorvevikAlertApplication.allAlertListGlobal)
							{
								if(!alert.isRead())
									TorvevikAlertApplication.alertList.add(alert);
							}
						}
					}					
				}
				else
				{																	
					// The full view keeps the earlier list when the download returned null.
					if(alertList != null)
					{
						TorvevikAlertApplication.alertList = alertList;
						TorvevikAlertApplication.allAlertListGlobal = alertList;
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert List is NOT empty", "DownloadAlertTask", "onPostExecute()");					
					}
				}
									
				if(alertList != null && alertList.size() > 0)
				{				
					if(refreshAlertListThread != null)
						refreshAlertListThread.setNetworkError(false);
					
					// A background refresh whose page starts at row 1, while this window has
					// focus, clears the new-alert and reminder notifications if the top alert's
					// level equals the last NEW_ALERT level; if that alert was also escalated by
					// the system, DELETE_ALERT stops the ringtone.
					if(nm != null && fromThread && alertList.get(0).rowNumber == 1)
					{
						if(hasWindowFocus())
						{
							if(alertList.get(0).alertLevel == pushReceiver.alertLevel)
							{
								nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);
								nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
							}
							
							if((alertList.get(0).alertLevel == pushReceiver.alertLevel) &&  (alertList.get(0).isAlertEscalatedBySystem))
							{
								Intent intentDelete = new Intent("com.torvevik.alert.DELETE_ALERT");
								sendBroadcast(intentDelete); 
							}							
						}
					}
					
					imgStatus.setImageResource(R.drawable.green_dot);
						
					// Built over the shared list just stored, which in the unread demo view is the
					// filtered copy rather than the downloaded page.
					alertListAdapter = new AlertHistoryAdapter(TorvevikAlertApplication.alertList);
					alertHistoryView.setAdapter(alertListAdapter);
					alertListAdapter.notifyDataSetChanged();
					
					if(alertList != null && alertList.size() > 0)
						alertNext = alertList.get(alertList.size()-1);

					// More rows exist past this page. The page size is captured once: rows 1 to 20
					// of 45 set it to 20, Next then asks for 21, and the page 41 to 45 disables
					// Next because 45 is not below 45.
					if(alertNext.rowNumber < alertNext.totalNumberOfAlerts)
					{
						if(noOfAlertToDownload == -1)
							noOfAlertToDownload = alertNext.rowNumber;
												
						next.setClickable(true);
			 			next.setTextColor(Color.WHITE);
			 			iNext.setImageResource(R.drawable.button_next_enabled);
				 			
						next.setOnClickListener(new View.OnClickListener() 
						{
			 				@Override
			 				public void onClick(View v) 
			 				{
			 					if(alertPrev != null && alertPrev.rowNumber > 1)
			 					{
			 						// Rows left after the next page: with alertPrev at 21, a page
			 						// of 20 and 45 in total, 45 - (20 + 20) = 5; the footer stays
			 						// hidden if more rows remain than fit on screen.
			 						if((alertNext.totalNumberOfAlerts-((alertPrev.rowNumber-1)+noOfAlertToDownload)) > maxVisibleAlerts)
					 					buttonFooter.setVisibility(View.GONE);
					 				else
					 					buttonFooter.setVisibility(View.VISIBLE);
			 					}
			 					
			 					// Remembered so onResume and the refresh thread reload this page
			 					// instead of the first one.
			 					forResumePatientCount = alertNext.rowNumber + 1;			 					
			 					refreshAlarmList(false, alertNext.rowNumber + 1);
			 				}
						});
					}
					else
					{
						next.setClickable(false);
						next.setTextColor(Color.GRAY);
						iNext.setImageResource(R.drawable.button_next_disabled);
					}
											
					alertPrev = alertList.get(0);
					
					if(alertPrev.rowNumber > 1)
					{
						previous.setClickable(true);
			 			previous.setTextColor(Color.WHITE);
			 			iPrevious.setImageResource(R.drawable.button_previous_enabled);
						
						previous.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) 
							{		
								if(alertPrev != null)
				 				{
									// Going back to a page that starts at row 1, for example 21 -
									// 20 = 1, hides the footer.
									if((alertPrev.rowNumber-noOfAlertToDownload) == 1)
										buttonFooter.setVisibility(View.GONE);
									else
										buttonFooter.setVisibility(View.VISIBLE);
				 				}
								
								// Clamped so a short earlier page does not give a row below 1: a
								// first row of 11 with a page of 20 gives -9, which becomes 1.
								int rowNumber = alertPrev.rowNumber - noOfAlertToDownload;
								if(rowNumber < 1)
									rowNumber = 1;
								
								forResumePatientCount = rowNumber;
								refreshAlarmList(false, rowNumber);
							}
						});
					}					
					else
					{						
						previous.setClickable(false);
						previous.setTextColor(Color.GRAY);
						iPrevious.setImageResource(R.drawable.button_previous_disabled);
					}
						
					// Counter text such as "21 - 40 of 45".
					alertCounter.setText(String.format("%d - %d of %d ", alertPrev.rowNumber, alertNext.rowNumber, alertNext.totalNumberOfAlerts));
				}
				else
				{
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert List is empty", "DownloadAlertTask", "onPostExecute()");
					
					// A user-initiated load with no list to show clears the list and explains it
					// in the counter and in a message dialog, whose text depends on the unread
					// view.
					if(!fromThread && (TorvevikAlertApplication.alertList == null || TorvevikAlertApplication.alertList.size() <= 0))
					{	
						alertHistoryView.setAdapter(null);												
						alertCounter.setText(AlertHistoryActivity.this.getString(R.string.screen_alert_history_01) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
																					
						if(isViewUnread)
							showMessageDialog(AlertHistoryActivity.this.getString(R.string.screen_alert_history_02) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
						else
							showMessageDialog(AlertHistoryActivity.this.getString(R.string.screen_alert_history_01) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");

					}
					
					// For background refreshes, or user loads that were not cancelled, the
					// existing list is drawn again when WSClient reports no network error; with a
					// network error it is only logged.
					if((fromThread) || (progressDialog != null && !progressDialog.isCancel))
					{
						hasWindowFocus();						
											
						if(!WSClient.isNetworkError)
						{
							if(TorvevikAlertApplication.alertList != null && TorvevikAlertApplication.alertList.size() > 0)
							{		
								try
								{							
									alertListAdapter = new AlertHistoryAdapter(TorvevikAlertApplication.alertList);
									alertHistoryView.setAdapter(alertListAdapter);
									alertListAdapter.notifyDataSetChanged();
								}
								catch(Exception e)
								{
									
								}
							}
							else
							{
								alertHistoryView.setAdapter(null);
								alertCounter.setText(AlertHistoryActivity.this.getString(R.string.screen_alert_history_01) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
							}
						}
						else
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Network Error when called GetAlertList", "DownloadAlertTask", "onPostExecute()");

					}
				}
					
				// The progress dialog is dismissed for user-initiated loads while the activity is
				// not finishing.
				if(!fromThread)
				{
		    		try 
					{
		    			if (progressDialog != null && progressDialog.isShowing() && !AlertHistoryActivity.this.isFinishing()) 
		    			{
		    				dismissDialog(TorvevikConstants.dialog.progressDialog);	    			
		    			}
					} 
		    		catch (Exception e) 
		    		{
		    			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while dismissing progress dialog", "DownloadAlertTask", "onPostExecute()");
					}
				}								
			}
			catch(Exception e)
			{				
				if(TorvevikAlertApplication.torvevikLogger != null)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception after GetAlertList called", "AlertHistoryActivity:DownloadAlertTask", "onPostExecute()", e);
				}
			}
		}
		
		@Override
		protected void onCancelled()
		{			
			super.onCancelled();
		}
	}

    /**
     * Watches supplicant and Wi-Fi state changes. It turns the status dot red or green and
     * broadcasts WiFiON or WiFiOFF; on a disconnect it forces notification sound and vibration on
     * and posts a throttled Wi-Fi error notification, putting the audio back when the connection
     * completes.
     */
    public class MyNetworkMonitor extends BroadcastReceiver {

        /**
         * Time of the last Wi-Fi error notification; 0 means no disconnect since the last
         * COMPLETED state.
         */
        private long timeOfWifiError = 0;
        /**
         * Ringer mode and notification volume saved at the first disconnect and restored on
         * COMPLETED.
         */
        private int ringMode = 0;
        AudioManager audio = null;
        int currentNotificationValume = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            TorvevikAlertApplication.torvevikLogger.writeDebugLog("Network state changed", "MyNetworkMonitor", "onReceive()");
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.e("abc", "NETWORK_STATE_CHANGED_ACTION");
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                info.getState().equals(NetworkInfo.State.CONNECTED);
            }


            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);

                switch (wifiState) {
                    // Wi-Fi turned off shows the red dot; other Wi-Fi states leave the dot as it
                    // is.
                    case WifiManager.WIFI_STATE_DISABLED:
                        imgStatus.setImageResource(R.drawable.red_dot);
                        break;
                    default:
                        break;
                }
            }
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                Log.e("abc", "android.net.wifi.supplicant.STATE_CHANGE == > " + wifiInfo.getSupplicantState().toString());
                if (wifiInfo.getSupplicantState().toString().equalsIgnoreCase("DISCONNECTED")) {
                    statusCheck = false;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.torvevik.alert.WiFiOFF");
                    sendBroadcast(intent1);
                    imgStatus.setImageResource(R.drawable.red_dot);

                    // Make sure the Wi-Fi error notification can be heard and felt
                    audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // On the first disconnect since the last COMPLETED state, the ringer mode and
                    // notification volume are read before the changes below so the COMPLETED
                    // branch can put them back.
                    if (timeOfWifiError == 0) {
                        ringMode = audio.getRingerMode();
                        currentNotificationValume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    }
                    // A notification volume below 4 is raised to 8, notification vibration is
                    // turned on, and silent mode is switched to normal, so the error notification
                    // is heard and felt.
                    if (currentNotificationValume < 4) {
                        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 8, 0);
                    }
                    if (audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) == AudioManager.VIBRATE_SETTING_OFF) {
                        audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
                    }
                    if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }

                    // A notification is posted at most once per wifiErrorTime minutes: with 2
                    // minutes, a second disconnect within 120000 ms only reapplies the audio
                    // changes. The list refresh thread is told about the error so it checks
                    // connectivity before refreshing.
                    if (timeOfWifiError == 0 || System.currentTimeMillis() >= timeOfWifiError + (TorvevikAlertApplication.settings.wifiErrorTime * 60 * 1000)) {

                        timeOfWifiError = System.currentTimeMillis();
                        Notification notification = new Notification(android.R.drawable.stat_notify_error, "Wifi Status", timeOfWifiError);
                        notification.sound = Uri.parse("android.resource://com.torvevik.alert/raw/beep5");

                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.flags = Notification.FLAG_AUTO_CANCEL;

                        notification.setLatestEventInfo(context, "Torvevik", "Wifi coverage is not good enough.", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
                        nm.notify(TorvevikConstants.NotificationIds.WIFI_STATUS_ALERT_ID, notification);
                        if(refreshAlertListThread!=null){
                            refreshAlertListThread.setNetworkError(true);
                        }
                    }

                } else if(wifiInfo.getSupplicantState().toString().equalsIgnoreCase("COMPLETED")) {

                    // Reconnected: the throttle is reset, the notification removed, the refresh
                    // thread's error cleared, and the saved audio restored if a disconnect had
                    // changed it.
                    timeOfWifiError = 0;
                    nm.cancel(TorvevikConstants.NotificationIds.WIFI_STATUS_ALERT_ID);
                    if(refreshAlertListThread!=null){
                        refreshAlertListThread.setNetworkError(false);
                    }
                    if(audio!=null){
                        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentNotificationValume,  0);
                        audio.setRingerMode(ringMode);
                    }
                    statusCheck = true;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.torvevik.alert.WiFiON");
                    sendBroadcast(intent1);
                    imgStatus.setImageResource(R.drawable.green_dot);
                }
                // A dormant supplicant is asked to reconnect.
                if (wifiInfo.getSupplicantState().compareTo(SupplicantState.DORMANT) == 0) {
                    wifi.reconnect();
                }
            }
            if (intent.getAction().equals("android.net.wifi.SUPPLICANT_CONNECTION_CHANGE_ACTION")) {
                Log.e("abc", "android.net.wifi.SUPPLICANT_CONNECTION_CHANGE_ACTION");
                if (intent.getStringExtra("status").equalsIgnoreCase("connected")) {
                    statusCheck = true;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.torvevik.alert.WiFiON");
                    sendBroadcast(intent1);
                    imgStatus.setImageResource(R.drawable.green_dot);
                } else {
                    statusCheck = false;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.torvevik.alert.WiFiOFF");
                    sendBroadcast(intent1);
                    imgStatus.setImageResource(R.drawable.red_dot);
                }
            }
        }

    }

    /**
     * Demo alert source. Between 120-second sleeps it posts work to the UI thread that, while
     * popUpIntent is null, prepares a popup for demo alert i, puts that alert at the top of the
     * demo history, refreshes the list, launches PopupActivity, plays a tone and advances i. The
     * counter i is read and changed only inside that UI-thread work.
     */
    public class PopUpThread extends Thread {
        /**
         * Volatile so a stop set from the UI thread is seen by the loop.
         */
        private volatile boolean isStop = false;
        private int i = 0;

        public void setStop() {
            this.isStop = true;
        }

        @Override
        public void run() {
            try {
                while (!isStop) {
                    AlertHistoryActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // With failLogin set, the demo cycle restarts at alert 0 after
                                // three.
                                if (failLogin && i>=3) {
                                    i = 0;
                                }

                                if (popUpIntent == null) {

                                    popUpIntent = new Intent(AlertHistoryActivity.this, PopupActivity.class);
                                    popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    PopupActivity.isNewAlert = true;
                                    if (i == 0) {
                                        PopupActivity.alertColor = "-65536";
                                        PopupActivity.alertLevelNumber = 1;
                                    } else if (i == 1) {

                                        PopupActivity.alertColor = Color.parseColor("#FFA500") + "";
                                        PopupActivity.alertLevelNumber = 2;
                                    } else if (i == 2) {
                                        PopupActivity.alertColor = "-16776961";
                                        PopupActivity.alertLevelNumber = 3;
                                    }
                                    // Code to add an Alert in list of demo alerts when a popUp pops
                                    popUpIntent.putExtra("demoPopupAlertColorId", i);
                                    // The demo alert at index i is stamped with the current time
                                    // and inserted at position 0, so it heads the history after
                                    // the refresh below.
                                    AlertInfo demoAlert = LoginActivity.demoPopupAlertList.get(i);
                                    String time = (String) DateFormat.format("MM/dd/yyyy hh:mm:ss aa",
                                            Calendar.getInstance().getTime());
                                    demoAlert.time = time;
                                    // Add popUpAlertToAlertStore
                                    TorvevikAlertApplication.demoData.alertListForAlertHistory.add(0, demoAlert);
                                    refreshAlarmList(true, 1);

                                    // Started from the application context with NEW_TASK, as the
                                    // popup may open while this activity is not in front.
                                    getApplicationContext().startActivity(popUpIntent);
                                    myRingCtone(i);
                                    i++;
                                }


                            } catch (Exception e) {
                            }

                        }
                    });

                    try {
                        Thread.sleep(120000);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception ex) {
                if (ex != null) {
                    Log.e("Error", "Error occured while displaying demo alarms" + " PopupThread:run() " + ex.getMessage());
                }

            }
        }
    }

	/**
	 * Handles every push action by its intent action. As an inner class it shares the activity's
	 * player, alertCount and imgStatus.
	 * Plays the alarm ringtone and repeats it as often as the alert settings ask
	 */
	public class PushReceiver extends BroadcastReceiver implements MediaPlayer.OnCompletionListener
	{
		/**
		 * Settings for the current or most recent tone: chosen per alert level and unit, or built
		 * on the spot for battery, beep and INFO tones.
		 */
		public AlertSetting alertSetting;
		/**
		 * Level from the last NEW_ALERT header; DownloadAlertTask compares the top row's level
		 * against it.
		 */
		private int alertLevel = 1;
		private int unitLevel = -1;
		private int ringPlayCount = 1;
		/**
		 * Resource id for the tone; 0 stops the NEW_ALERT and reminder branches from calling
		 * playRingtone and ends the repeats in onCompletion.
		 */
		private int ringtoneId = 0;
		/**
		 * Volume as a percentage until playRingtone scales it to stream units.
		 */
		private int ringtoneVolumn = 0;
		/**
		 * Stream level set by playRingtone, reused by the repeats.
		 */
		private int ringStreamVolume = 0;
		/**
		 * Lowest alert level number seen since the last DELETE_ALERT, with 100 meaning none yet;
		 * it selects the alert setting used for the tone.
		 */
		private int currentAlertLevel = 100;
		/**
		 * The same as currentAlertLevel, for reminders.
		 */
		private int reminderAlertLevel = 100;
		/**
		 * Plays done so far; onCompletion repeats while it is below ringPlayCount.
		 */
		public int loopCount = 1;
		public boolean isReminderShown = false;
		AlertInfo alertInfo = null;
		/**
		 * Set when the repeats have finished; the NEW_ALERT branch reads it to decide whether to
		 * adopt a new level.
		 */
		public boolean isRingPlayCompleted = false;

		/**
		 * Dispatches on the intent action. The branches reset ringing, play fixed tones, update
		 * the connection dot, post battery and reminder notifications, parse INFO messages for
		 * acknowledgements, forwards, handovers and silenced alarms, and turn NEW_ALERT data into
		 * a ringtone, a notification and the popup screen.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Receiver called", "PushReceiver", "onReceive()");

			// The notification manager is fetched on the first broadcast and kept in the static
			// for the rest of the activity code.
			if (nm == null)
			{
				nm = (NotificationManager) AlertHistoryActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
			}

			// DELETE_ALERT returns the ringtone state to its initial values and releases the
			// player, which stops a tone in progress.
			if (intent.getAction().equals("com.torvevik.alert.DELETE_ALERT"))
			{
				ringPlayCount = 1;
				ringtoneId = 0;
				ringtoneVolumn = 0;
				loopCount = 1;
				alertCount = 0;
				currentAlertLevel = 100;
				reminderAlertLevel = 100;
				alertLevel = 1;
				unitLevel = -1;
				if (player != null)
				{
					player.release();
					player = null;
				}
			}
			else if (intent.getAction().equals("com.torvevik.alert.BATTERY_SOUND"))
			{
				// Battery sound: the warning tone at 100 percent, played networkErrorToneTime
				// times. The current player is released first so this tone replaces whatever was
				// ringing.
				alertSetting = new AlertSetting();
				alertSetting.ringPlayCount = TorvevikAlertApplication.settings.networkErrorToneTime;
				alertSetting.alertRingToneId = R.raw.warning;
				ringtoneId = alertSetting.alertRingToneId;
				ringtoneVolumn = 100;
				if (player != null)
				{
					player.release();
					player = null;
				}
				playRingtone(alertSetting);
			}

			else if (intent.getAction().equals("com.torvevik.playRingtone"))
			{
				// Beep tone with the same play count. No player is released here, so if a tone is
				// already playing, playRingtone leaves it and no beep plays.
				alertSetting = new AlertSetting();
				alertSetting.ringPlayCount = TorvevikAlertApplication.settings.networkErrorToneTime;
				alertSetting.alertRingToneId = R.raw.beep5;
				ringtoneId = alertSetting.alertRingToneId;
				ringtoneVolumn = 100;
				playRingtone(alertSetting);
			}
			else if (intent.getAction().equals("com.torvevik.alert.STATUS"))
			{
				// A connected status turns the dot green and clears keepNetworkErrorDialog; other
				// statuses turn it red. Both cases broadcast WiFiON or WiFiOFF.
				if (intent.getExtras() != null)
				{
					if (intent.getStringExtra("status").equalsIgnoreCase("connected"))
					{
						statusCheck = true;

						Intent i = new Intent();
						i.setAction("com.torvevik.alert.WiFiON");
						sendBroadcast(i);
						imgStatus.setImageResource(R.drawable.green_dot);

						TorvevikAlertApplication.keepNetworkErrorDialog = false;
					}
					else
					{
						statusCheck = false;
						Intent i = new Intent();
						i.setAction("com.torvevik.alert.WiFiOFF");
						sendBroadcast(i);
						imgStatus.setImageResource(R.drawable.red_dot);

					}
				}
			}
			else if (intent.getAction().equals("com.torvevik.alert.BATTERY_LOW"))
			{
				// Posts the custom battery notification when the text matches, compared
				// case-insensitively. Tapping it relaunches this activity with ACTION_MAIN.
				String alertData = intent.getStringExtra("ReceiveData");
				if (alertData.equalsIgnoreCase("Battery Level is low"))
				{
					Notification notification = new Notification(R.drawable.ic_notification, "Battery Level is low",
							System.currentTimeMillis());
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.ledARGB = 0xffff0000;
					notification.ledOnMS = 500;
					notification.ledOffMS = 1000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;

					Intent launchIntent = new Intent(context, AlertHistoryActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
					launchIntent.setAction(Intent.ACTION_MAIN);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = contentIntent;
					RemoteViews views = new RemoteViews("com.torvevik.alert", R.layout.notification_view);
					views.setTextViewText(R.id.lblAlertMessage, "Battery level is low");
					views.setImageViewResource(R.id.imgAlertLevel, R.drawable.ic_notification);
					views.setTextColor(R.id.lblAlertMessage, 0xffff0000);
					views.setTextViewText(R.id.lblTime, new Date().toLocaleString());
					views.setTextColor(R.id.lblTime, 0);
					notification.contentView = views;
					nm.notify(TorvevikConstants.NotificationIds.BATTERY_LOW, notification);
				}
			}
			else if (intent.getAction().equals("com.torvevik.alert.INFO"))
			{
				// INFO payloads are upper-cased, so the markers below are matched in upper case.
				// The type is the number after "TYPE" and one more character, up to the first '$':
				// "TYPE=2$..." gives 2.
				String data = intent.getStringExtra("ReceiveData").toUpperCase(Locale.getDefault());

				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Received INFO alert Data" + data, "PushReceiver",
						"onReceive()");

				if (data.indexOf("TYPE") != -1)
				{
					data = data.substring(data.indexOf("TYPE") + 5);
					int infoType = Integer.parseInt(data.substring(0, data.indexOf("$")));
					// Type 1 acknowledges an alert: the id between "ID=" and the first '|' is
					// marked ALERT ACKNOWLEDGED on selectedAlert when it matches, otherwise on
					// matching rows of alertList, and the ECG screen is redrawn.
					if (infoType == 1)
					{
						int alertId = Integer.parseInt(data.substring(data.indexOf("ID=") + 3, data.indexOf("|")));
						if (selectedAlert != null && selectedAlert.alertId == alertId)
						{
							selectedAlert.alertStatus = "ALERT ACKNOWLEDGED";
							selectedAlert.isAlertAcknowledgedBySomeOne = true;
						}
						else
						{
							if (TorvevikAlertApplication.alertList != null
									&& TorvevikAlertApplication.alertList.size() > 0)
							{
								for (AlertInfo info : TorvevikAlertApplication.alertList)
								{
									if (info.alertId == alertId)
									{
										info.alertStatus = "ALERT ACKNOWLEDGED";
										info.isAlertAcknowledgedBySomeOne = true;
									}
								}
							}
						}
						EcgWaveformActivity.refreshScreen = true;
						if (EcgWaveformActivity.ecgView != null)
						{
							EcgWaveformActivity.ecgView.postInvalidate();
						}
					}
					else if (infoType == 2)
					{
						// Type 2 is forwarding. With an empty session nothing happens. Without a
						// TASK marker it is a plain message shown in a popup; with a TASK it is
						// parsed into per-user notifications in the else branch.
						if (TorvevikAlertApplication.loginUser.sessionId.equals("") || !data.contains("TASK"))
						{
							if (!TorvevikAlertApplication.loginUser.sessionId.equals(""))
							{
								ForwardConfirmationPopup.task = "";
								ForwardPopupActivity.bedMessage = true;
								alertSetting = new AlertSetting();
								alertSetting.alertRingToneId = R.raw.alertalert1;
								// Ring volume is the text between "$RINGVOLUME=" and "$ISVIBRATE",
								// vibrate is the text between "$ISVIBRATE=" and "$RINGPLAYCOUNT="
								// compared with True, and the play count runs up to the first '|'.
								alertSetting.ringtoneVolumn = Integer.parseInt(data.substring(
										data.toUpperCase(Locale.getDefault()).indexOf("$RINGVOLUME=") + "$RINGVOLUME="
												.length(),
										data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE")));
								alertSetting.isVibrate = data
										.substring(
												data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE=")
														+ ("$ISVIBRATE=").length(),
												data.toUpperCase(Locale.getDefault()).indexOf("$RINGPLAYCOUNT="))
										.equalsIgnoreCase("True");
								alertSetting.ringPlayCount = Integer.parseInt(data.substring(data
										.toUpperCase(Locale.getDefault())
										.indexOf("$RINGPLAYCOUNT=")
										+ ("$RINGPLAYCOUNT=").length(), data.indexOf("|")));

								// The message starts right after "$MESSAGE=", at the space the
								// search pattern includes, and ends before "$RINGTONE=".
								String Message = data.substring(data.toUpperCase(Locale.getDefault()).indexOf(
										"$MESSAGE= ")
										+ "$MESSAGE=".length(), data.toUpperCase(Locale.getDefault()).indexOf(
										"$RINGTONE="));

								ringtoneId = alertSetting.alertRingToneId;
								ringtoneVolumn = alertSetting.ringtoneVolumn;
								if (ringtoneId != 0)
								{
									playRingtone(alertSetting);
								}

								if (Message.startsWith("E"))
								{
									Message = Message.substring(Message.toUpperCase(Locale.getDefault()).indexOf(
											"E= ")
											+ 3, Message.length());
								}
								else if (Message.startsWith("=USER"))
								{
									Message = Message.substring(Message.toUpperCase(Locale.getDefault()).indexOf("=USER")
											+ 1, Message.length());
								}

								// The forward popup shows the message in lower case;
								// forwardPopMsgString keeps the same text.
								Intent popUpIntent = new Intent(AlertHistoryActivity.this, ForwardPopupActivity.class);
								popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
								popUpIntent.putExtra("infomsg", Message.toLowerCase(Locale.getDefault()));
								forwardPopMsgString = Message.toLowerCase(Locale.getDefault());

								getApplicationContext().startActivity(popUpIntent);

							}

						}
						else
						{
							// Task form: ring settings as above, then the task name, the
							// notification count, comma-separated user ids and comma-separated
							// messages, one per user. Exceptions anywhere in it are logged by the
							// catch at the end.
							try
							{
								ForwardPopupActivity.bedMessage = false;
								AlertSetting alertSetting = new AlertSetting();
								alertSetting.alertRingToneId = R.raw.alertalert1;
								alertSetting.ringtoneVolumn = Integer.parseInt(data.substring(
										data.toUpperCase(Locale.getDefault()).indexOf("$RINGVOLUME=") + "$RINGVOLUME="
												.length(),
										data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE")));
								alertSetting.isVibrate = data
										.substring(
												data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE=")
														+ ("$ISVIBRATE=").length(),
												data.toUpperCase(Locale.getDefault()).indexOf("$RINGPLAYCOUNT="))
										.equalsIgnoreCase("True");
								System.out.println("Play count: "
										+ data.substring(data.toUpperCase(Locale.getDefault()).indexOf(
												"$RINGPLAYCOUNT=")
												+ ("$RINGPLAYCOUNT=").length(), data.indexOf("TASK")));
								alertSetting.ringPlayCount = Integer.parseInt(data.substring(data.toUpperCase(Locale
										.getDefault()).indexOf("$RINGPLAYCOUNT=")
										+ ("$RINGPLAYCOUNT=").length(), data.indexOf("$TASK")));
								// The task name lies between "$TASK=" and "$NOTIFICATIONCOUNT";
								// being upper-cased, it is compared without regard to case below.
								ForwardConfirmationPopup.task = data.substring(data.toUpperCase(Locale.getDefault())
										.indexOf("$TASK=") + "$TASK=".length(), data.indexOf("$NOTIFICATIONCOUNT"));
								String task = ForwardConfirmationPopup.task;
								String notificationCountText = data.substring(data.indexOf("$NOTIFICATIONCOUNT=")
										+ ("$NOTIFICATIONCOUNT=").length(), data.indexOf("$USERID"));
								String userIds = data.substring(data.indexOf("$USERID=") + ("$USERID=").length(),
										data.indexOf("|"));
								int notificationCount = Integer.valueOf(notificationCountText);
								// notificationCount must lie between 1 and the number of comma-separated
								// user ids. Splitting with -1 keeps trailing empty fields, so
								// "5,7," counts as 3. Out of range, the exception is logged by the
								// catch below and no ringtone or popup follows.
								if (notificationCount < 1 || notificationCount > userIds.split(",", -1).length)
								{
									throw new IllegalArgumentException("Invalid notification count " + notificationCountText);
								}
								String[] userIdArray = new String[notificationCount];
								String[] msgnotification = new String[notificationCount];
								int i = 1;
								// Takes the first notificationCount-1 ids off the front and leaves the rest
								// as the last id. With userIds "11,12,13" and notificationCount 2 this gives
								// {"11", "12,13"}.
								while (i < notificationCount)
								{
									String id = userIds.substring(0, userIds.indexOf(","));
									userIds = userIds.substring(userIds.indexOf(",") + 1);
									userIdArray[i - 1] = id;
									i++;
								}
								userIdArray[notificationCount - 1] = userIds;

								data = data.substring(data.toUpperCase(Locale.getDefault())
										.indexOf("$MESSAGE= ") + "$MESSAGE=".length(), data.toUpperCase(Locale
										.getDefault()).indexOf("$RINGTONE="));
								int msgcnt = 1;
								// Splits the message into notificationCount comma-separated parts, just as
								// the ids were split. If there are fewer than notificationCount-1 commas,
								// substring throws and the catch logs it before any ringtone
								// plays.
								while (msgcnt < notificationCount)
								{
									String msg = data.substring(0, data.indexOf(","));
									data = data.substring(data.indexOf(",") + 1);
									msgnotification[msgcnt - 1] = msg;
									msgcnt++;
								}
								msgnotification[notificationCount - 1] = data;

								ringtoneId = alertSetting.alertRingToneId;
								ringtoneVolumn = alertSetting.ringtoneVolumn;
								if (ringtoneId != 0)
								{
									playRingtone(alertSetting);
								}

								if (data.startsWith("E"))
								{
									data = data.substring(data.toUpperCase(Locale.getDefault()).indexOf("E= ") + 3,
											data.length());
								}
								else if (data.startsWith("=USER"))
								{
									data = data.substring(data.toUpperCase(Locale.getDefault()).indexOf("=USER") + 1,
											data.length());
								}

								// Accept: the forward button and footer come back, the popup opens
								// for result, a logout task runs, and the forward request thread
								// is stopped.
								if (task.equalsIgnoreCase("Accept"))
								{
									if (ForwardListActivity.btnforward != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isForwardPerformed = false;
										ForwardListActivity.btnforward.setVisibility(View.VISIBLE);
										ForwardListActivity.forwardFooter.setVisibility(View.VISIBLE);
									}

									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ForwardPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									new LogoutTask(AlertHistoryActivity.this, false)
									{

										@Override
										protected void onPostExecute(Boolean result)
										{
											if (AlertHistoryActivity.this.progressDialog != null
													&& AlertHistoryActivity.this.progressDialog.isShowing())
											{
												AlertHistoryActivity.this.progressDialog.dismiss();
											}
											super.onPostExecute(result);
										}

									}.execute(new Void[] { null, null });
									AlertHistoryActivity.this.startActivityForResult(popUpIntent, 0);

									ForwardListActivity.forwardRequestThread.setStop(true);
								}
								else if (task.equalsIgnoreCase("Request"))
								{
									// Request: one confirmation popup per user id, each carrying
									// that user's message part and the id as "value";
									// forwardPopMsgString ends up with the last message.
									for (int j = 0; j < userIdArray.length; j++)
									{
										Intent popUpIntent = new Intent(AlertHistoryActivity.this,
												ForwardConfirmationPopup.class);
										popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										popUpIntent.putExtra("infomsg",
												msgnotification[j].toLowerCase(Locale.getDefault()));
										popUpIntent.putExtra("value", userIdArray[j]);
										forwardPopMsgString = msgnotification[j]
												.toLowerCase(Locale.getDefault());
										getApplicationContext().startActivity(popUpIntent);
									}
								}
								else if (task.equalsIgnoreCase("Decline"))
								{
									// Decline and TIMEOUT re-enable forwarding and show the
									// message; Cancel only shows it.
									if (ForwardListActivity.btnforward != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isForwardPerformed = false;
										ForwardListActivity.btnforward.setVisibility(View.VISIBLE);
										ForwardListActivity.forwardFooter.setVisibility(View.VISIBLE);
									}

									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ForwardPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);

									ForwardListActivity.forwardRequestThread.setStop(true);
								}
								else if (task.equalsIgnoreCase("Cancel"))
								{
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ForwardPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);
								}
								else if (task.equalsIgnoreCase("TIMEOUT"))
								{
									if (ForwardListActivity.btnforward != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isForwardPerformed = false;
										ForwardListActivity.btnforward.setVisibility(View.VISIBLE);
										ForwardListActivity.forwardFooter.setVisibility(View.VISIBLE);
									}
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ForwardPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));

									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);
								}
							}
							catch (Exception ex)
							{
								TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in Forward Notification Data" + data,
										"PushReceiver", "onReceive()", ex);
							}
						}
					}

					else if (infoType == 3)
					{
						// Type 3 follows the same layout as type 2 for shift handover, with the
						// ShiftHandover screens and HANDOVER_ task names.
						if (TorvevikAlertApplication.loginUser.sessionId.equals("") || !data.contains("TASK"))
						{
							if (!TorvevikAlertApplication.loginUser.sessionId.equals(""))
							{
								ShiftHandoverConfirmationPopup.task = "";
								alertSetting = new AlertSetting();
								alertSetting.alertRingToneId = R.raw.alertalert1;
								alertSetting.ringtoneVolumn = Integer.parseInt(data.substring(
										data.toUpperCase(Locale.getDefault()).indexOf("$RINGVOLUME=") + "$RINGVOLUME="
												.length(),
										data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE")));
								alertSetting.isVibrate = data
										.substring(
												data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE=")
														+ ("$ISVIBRATE=").length(),
												data.toUpperCase(Locale.getDefault()).indexOf("$RINGPLAYCOUNT="))
										.equalsIgnoreCase("True");
								alertSetting.ringPlayCount = Integer.parseInt(data.substring(data
										.toUpperCase(Locale.getDefault())
										.indexOf("$RINGPLAYCOUNT=")
										+ ("$RINGPLAYCOUNT=").length(), data.indexOf("|")));

								String Message = data.substring(data.toUpperCase(Locale.getDefault()).indexOf(
										"$MESSAGE= ")
										+ "$MESSAGE=".length(), data.toUpperCase(Locale.getDefault()).indexOf(
										"$RINGTONE="));

								ringtoneId = alertSetting.alertRingToneId;
								ringtoneVolumn = alertSetting.ringtoneVolumn;
								if (ringtoneId != 0)
								{
									playRingtone(alertSetting);
								}
								if (Message.startsWith("E"))
								{
									Message = Message.substring(Message.toUpperCase(Locale.getDefault()).indexOf(
											"E= ")
											+ 3, Message.length());
								}
								else if (Message.startsWith("=USER"))
								{
									Message = Message.substring(Message.toUpperCase(Locale.getDefault()).indexOf("=USER")
											+ 1, Message.length());
								}

								Intent popUpIntent = new Intent(AlertHistoryActivity.this, ShiftHandoverPopupActivity.class);
								popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
								popUpIntent.putExtra("infomsg", Message.toLowerCase(Locale.getDefault()));
								forwardPopMsgString = Message.toLowerCase(Locale.getDefault());

								getApplicationContext().startActivity(popUpIntent);
							}
						}
						else
						{
							try
							{
								AlertSetting alertSetting = new AlertSetting();
								alertSetting.alertRingToneId = R.raw.alertalert1;
								alertSetting.ringtoneVolumn = Integer.parseInt(data.substring(
										data.toUpperCase(Locale.getDefault()).indexOf("$RINGVOLUME=") + "$RINGVOLUME="
												.length(),
										data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE")));
								alertSetting.isVibrate = data
										.substring(
												data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE=")
														+ ("$ISVIBRATE=").length(),
												data.toUpperCase(Locale.getDefault()).indexOf("$RINGPLAYCOUNT="))
										.equalsIgnoreCase("True");
								System.out.println("Play count: "
										+ data.substring(data.toUpperCase(Locale.getDefault()).indexOf(
												"$RINGPLAYCOUNT=")
												+ ("$RINGPLAYCOUNT=").length(), data.indexOf("TASK")));
								alertSetting.ringPlayCount = Integer.parseInt(data.substring(data.toUpperCase(Locale
										.getDefault()).indexOf("$RINGPLAYCOUNT=")
										+ ("$RINGPLAYCOUNT=").length(), data.indexOf("$TASK")));
								ShiftHandoverConfirmationPopup.task = data.substring(data.toUpperCase(Locale.getDefault())
										.indexOf("$TASK=") + "$TASK=".length(), data.indexOf("$NOTIFICATIONCOUNT"));
								String task = ShiftHandoverConfirmationPopup.task;
								String notificationCountText = data.substring(data.indexOf("$NOTIFICATIONCOUNT=")
										+ ("$NOTIFICATIONCOUNT=").length(), data.indexOf("$USERID"));
								String userIds = data.substring(data.indexOf("$USERID=") + ("$USERID=").length(),
										data.indexOf("|"));
								int notificationCount = Integer.valueOf(notificationCountText);
								// Same bounds check on the notification count as for forwarding,
								// so a count outside 1 to the number of ids is logged by the catch
								// below.
								if (notificationCount < 1 || notificationCount > userIds.split(",", -1).length)
								{
									throw new IllegalArgumentException("Invalid notification count " + notificationCountText);
								}
								String[] userIdArray = new String[notificationCount];
								String[] msgnotification = new String[notificationCount];
								int i = 1;
								while (i < notificationCount)
								{
									String id = userIds.substring(0, userIds.indexOf(","));
									userIds = userIds.substring(userIds.indexOf(",") + 1);
									userIdArray[i - 1] = id;
									i++;
								}
								userIdArray[notificationCount - 1] = userIds;

								data = data.substring(data.toUpperCase(Locale.getDefault())
										.indexOf("$MESSAGE= ") + "$MESSAGE=".length(), data.toUpperCase(Locale
										.getDefault()).indexOf("$RINGTONE="));
								int msgcnt = 1;
								while (msgcnt < notificationCount)
								{
									String msg = data.substring(0, data.indexOf(","));
									data = data.substring(data.indexOf(",") + 1);
									msgnotification[msgcnt - 1] = msg;
									msgcnt++;
								}
								msgnotification[notificationCount - 1] = data;

								ringtoneId = alertSetting.alertRingToneId;
								ringtoneVolumn = alertSetting.ringtoneVolumn;
								if (ringtoneId != 0)
								{
									playRingtone(alertSetting);
								}

								if (data.startsWith("E"))
								{
									data = data.substring(data.toUpperCase(Locale.getDefault()).indexOf("E= ") + 3,
											data.length());
								}
								else if (data.startsWith("=USER"))
								{
									data = data.substring(data.toUpperCase(Locale.getDefault()).indexOf("=USER") + 1,
											data.length());
								}

								// Handover accept mirrors forward accept: the handover button
								// returns, the popup opens for result, a logout task runs and the
								// request thread stops.
								if (task.equalsIgnoreCase("HANDOVER_ACCEPT"))
								{
									if (ShiftHandoverActivity.btnHandover != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isHandoverPerformed = false;
										ShiftHandoverActivity.btnHandover.setVisibility(View.VISIBLE);
										ShiftHandoverActivity.shifthandoverFooter.setVisibility(View.VISIBLE);
									}

									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ShiftHandoverPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									new LogoutTask(AlertHistoryActivity.this, false)
									{

										@Override
										protected void onPostExecute(Boolean result)
										{
											if (AlertHistoryActivity.this.progressDialog != null
													&& AlertHistoryActivity.this.progressDialog.isShowing())
											{
												AlertHistoryActivity.this.progressDialog.dismiss();
											}
											super.onPostExecute(result);
										}

									}.execute(new Void[] { null, null });

									AlertHistoryActivity.this.startActivityForResult(popUpIntent, 0);

									ShiftHandoverActivity.forwardRequestThread.setStop(true);
								}
								else if (task.equalsIgnoreCase("HANDOVER_REQUEST"))
								{
									// Handover request opens one confirmation popup per user id,
									// as forward requests do.
									for (int j = 0; j < userIdArray.length; j++)
									{
										Intent popUpIntent = new Intent(AlertHistoryActivity.this,
												ShiftHandoverConfirmationPopup.class);
										popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										popUpIntent.putExtra("infomsg",
												msgnotification[j].toLowerCase(Locale.getDefault()));
										popUpIntent.putExtra("value", userIdArray[j]);
										forwardPopMsgString = msgnotification[j]
												.toLowerCase(Locale.getDefault());

										getApplicationContext().startActivity(popUpIntent);
									}
								}
								else if (task.equalsIgnoreCase("HANDOVER_DECLINE"))
								{
									// Handover decline and timeout re-enable the handover button;
									// handover cancel only shows the message.
									if (ShiftHandoverActivity.btnHandover != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isHandoverPerformed = false;
										ShiftHandoverActivity.btnHandover.setVisibility(View.VISIBLE);
										ShiftHandoverActivity.shifthandoverFooter.setVisibility(View.VISIBLE);
									}
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ShiftHandoverPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);

									ShiftHandoverActivity.forwardRequestThread.setStop(true);

								}
								else if (task.equalsIgnoreCase("HANDOVER_CANCEL"))
								{
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ShiftHandoverPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);

								}
								else if (task.equalsIgnoreCase("HANDOVER_TIMEOUT"))
								{
									if (ShiftHandoverActivity.btnHandover != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isHandoverPerformed = false;
										ShiftHandoverActivity.btnHandover.setVisibility(View.VISIBLE);
										ShiftHandoverActivity.shifthandoverFooter.setVisibility(View.VISIBLE);
									}
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ShiftHandoverPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());

									startActivity(popUpIntent);

								}
							}
							catch (Exception ex)
							{
								TorvevikAlertApplication.torvevikLogger.writeErrorLog(
										"Exception in ShifHandover notification Data" + data, "PushReceiver",
										"onReceive()", ex);
							}
						}
					}

					else if (infoType == 4)
					{
						// Type 4 reports a silenced or cancelled alarm: the first page reloads,
						// the alert id is recorded, and REMOVE_POPUP is sent to this activity
						// through a PendingIntent so onNewIntent closes the popup.
						refreshAlarmList(true, 1);
						if (silencedOrCancelledAlarms == null)
						{
							silencedOrCancelledAlarms = new ArrayList<Integer>();
						}
						// The payload is read and upper-cased again because data was already cut
						// down to the text after TYPE; the id lies between "ALERTID=" and the
						// first '|'.
						String data1 = intent.getStringExtra("ReceiveData").toUpperCase(Locale.getDefault());
						data1 = data1.substring(data1.indexOf("ALERTID=") + "ALERTID=".length(), data1.indexOf("|"));
						Integer i = Integer.parseInt(data1);
						silencedOrCancelledAlarms.add(i);

						Intent i1 = new Intent(context, AlertHistoryActivity.class);
						i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
						i1.setAction("com.torvevik.alert.REMOVE_POPUP");
						PendingIntent intentCancel = PendingIntent.getActivity(context, 0, i1,
								PendingIntent.FLAG_UPDATE_CURRENT);
						if (alertSetting != null)
						{
							// Setting loopCount to the play count makes the tone now ringing the
							// last repeat.
							pushReceiver.loopCount = alertSetting.ringPlayCount;
						}

						try
						{
							intentCancel.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							e.printStackTrace();
						}
					}
				}

			}
			else if (intent.getAction().equals("com.torvevik.alert.NEW_ALERT"))
			{
				// NEW_ALERT: the list reloads, shown reminders are forgotten, and the header
				// before the first '|' is split on ':' into unit, count and level, so "3:2:1|..."
				// means unit 3, count 2, level 1.
				String alertData = "";
				PopupActivity.isNewAlarmReceived = true;
				refreshAlarmList(true, 1);

				displayReminder = null;
				displayReminder = new ArrayList<Integer>();

				try
				{
					alertData = intent.getStringExtra("ReceiveData");
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("New Alert Received Data=" + alertData,
							"PushReceiver", "onReceive()");

					String[] str = alertData.split("\\|");

					String[] headerFields = str[0].split(":");
					unitLevel = Integer.parseInt(headerFields[0]);
					alertLevel = Integer.parseInt(headerFields[2]);
					// A lower level number than the current one takes over; if the earlier tone is
					// still ringing while the popup is visible it is released so the new tone can
					// start. Otherwise the level is adopted only once the earlier tone has
					// finished with the popup visible.
					if (alertLevel < currentAlertLevel)
					{
						PopupActivity.alertLevel = alertLevel;
						currentAlertLevel = alertLevel;
						if (!isRingPlayCompleted && isAlertVisible)
						{
							if (player != null)
							{
								player.release();
								player = null;
							}
						}

					}
					else if (isRingPlayCompleted && isAlertVisible)
					{
						currentAlertLevel = alertLevel;

					}

					// Alert level settings come from the unit or from the hospital, as chosen by the user
					if (!TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel)
					{
						// The settings index is the level minus one, so level 1 reads entry 0.
						// Unit-level settings apply when the user chose them and the header
						// carried a unit other than -1.
						alertSetting = TorvevikAlertApplication.settings.alertSetting
								.get(currentAlertLevel - 1);
					}
					else
					{
						alertSetting = unitLevel == -1 ? TorvevikAlertApplication.settings.alertSetting
								.get(currentAlertLevel - 1) : TorvevikAlertUtils.getUnitAlertSetting(
								unitLevel, currentAlertLevel);
					}

					// Picks ringtoneId and volume for the time of day; the tone plays below only
					// if that id is non-zero.
					setDayNightSetting(alertSetting);

					Notification notification = new Notification(R.drawable.ic_notification,
							"New Alarm from Vocera", System.currentTimeMillis());
					notification.tickerText = "New Alarm";
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					// The notification shows the count from the header, flashes the level's alert
					// colour and vibrates when the setting asks.
					alertCount = Integer.parseInt(headerFields[1]);
					notification.number = alertCount;
					if (ringtoneId != 0)
					{
						playRingtone(alertSetting);
					}
					notification.ledARGB = alertSetting.alertColor;
					notification.ledOnMS = 500;
					notification.ledOffMS = 1000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					if (alertSetting.isVibrate)
					{
						notification.defaults = Notification.DEFAULT_VIBRATE;
					}

					Intent launchIntent = new Intent(context, AlertHistoryActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
					launchIntent.setAction("com.torvevik.alert.VIEW_ALERT");
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// Dismissing the notification broadcasts the received NEW_ALERT intent again
					// through deleteIntent, so this receiver handles it once more.
					notification.deleteIntent = PendingIntent.getBroadcast(AlertHistoryActivity.this, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = contentIntent;
					RemoteViews views = new RemoteViews("com.torvevik.alert", R.layout.notification_view);
					views.setImageViewResource(R.id.imgAlertLevel, R.drawable.ic_notification);
					views.setTextColor(R.id.lblAlertMessage, alertSetting.alertColor);
					views.setTextViewText(R.id.lblTime, new Date().toLocaleString());
					views.setTextColor(R.id.lblTime, 0);
					notification.contentView = views;
					nm.notify(TorvevikConstants.NotificationIds.NEW_ALERT_ID, notification);

					// Popup details go both into extras and into PopupActivity statics, and
					// acquireFull wakes the screen before the popup starts.
					Intent popUpIntent = new Intent(AlertHistoryActivity.this, PopupActivity.class);
					popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
					popUpIntent.putExtra("alertCount", alertCount);
					popUpIntent.putExtra("com.torvevik.alert.activities.color",
							alertSetting.alertColor + "");
					PopupActivity.alertLevelNumber = alertLevel;
					Log.d("AlertLevel", "PushReceiver: Level=" + PopupActivity.alertLevelNumber);
					PopupActivity.alertColor = alertSetting.alertColor + "";
					PopupActivity.remiderText = "";
					PopupActivity.isNewAlert = true;
					PopupActivity.close = false;
					PopupActivity.noUINotificationCount += 1;
					try
					{
						acquireFull();
					}
					catch (Exception ex)
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while acquiring lock",
								"PushReceiver", "onReceive()", ex);
					}

					getApplicationContext().startActivity(popUpIntent);

				}
				catch (Exception ex1)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in New Alert Data=" + alertData,
							"PushReceiver", "onReceive()", ex1);
				}
			}
			else if (intent.getAction().equals("com.torvevik.alert.WIFI_STATUS"))
			{
				if (intent.getExtras() != null)
				{
					// A status other than Ok is rebroadcast as STATUS with disConnected, which the
					// STATUS branch turns into a red dot.
					if (!intent.getExtras().getString("status").equalsIgnoreCase("Ok"))
					{
						Intent i = new Intent("com.torvevik.alert.STATUS");
						i.putExtra("status", "disConnected");
						sendBroadcast(i);
					}
				}
			}
			else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{
				WifiManager wifi_service = (WifiManager) AlertHistoryActivity.this
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wifi_service.getConnectionInfo();

				// A dormant supplicant is asked to reconnect, as in MyNetworkMonitor.
				if (wifiinfo.getSupplicantState().compareTo(SupplicantState.DORMANT) == 0)
				{
					wifi_service.reconnect();
				}
			}

			else if (intent.getAction().equals("com.torvevik.alert.REMINDER_ALERT"))
			{

				// Reminders are skipped while a new-alert popup is active. One reminder shows per
				// bed until displayReminder is emptied by a new alert, a resume or opening the
				// reminder, and the first of them is remembered for myReminder.
				if (!PopupActivity.isNewAlert)
				{
					// Each reminder carries its own alert: the service moves on to the next one
					// before this runs.
					alertInfo = (AlertInfo) intent.getSerializableExtra("reminderAlert");
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("REMINDER ALERT for Alert=" + alertInfo.alertId,
							"PushReceiver", "onReceive()");
					if (displayReminder == null)
					{
						displayReminder = new ArrayList<Integer>();
					}
					if (!displayReminder.contains(alertInfo.patient.bedNo))
					{

						ispopup = false;
						if (displayReminder.size() == 0)
						{
							firstreminderAlert = new AlertInfo();
							firstreminderAlert = alertInfo;
						}

						displayReminder.add(alertInfo.patient.bedNo);
						// A lower level number takes over; a higher one is adopted only when
						// nothing is ringing.
						if (alertInfo.alertLevel < reminderAlertLevel)
						{
							reminderAlertLevel = alertInfo.alertLevel;
						}
						else
						{
							if (player == null)
							{
								reminderAlertLevel = alertInfo.alertLevel;
							}
						}

						if (!TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel)
						{
							// The settings index is the level minus one; unit settings apply when
							// chosen and the patient's unit is not -1.
							alertSetting = TorvevikAlertApplication.settings.alertSetting
									.get(reminderAlertLevel - 1);
						}
						else
						{
							alertSetting = alertInfo.patient.unitId == -1 ? TorvevikAlertApplication.settings.alertSetting
									.get(reminderAlertLevel - 1) : TorvevikAlertUtils.getUnitAlertSetting(
									alertInfo.patient.unitId, reminderAlertLevel);
						}

						setDayNightSetting(alertSetting);

						if (ringtoneId != 0)
						{
							playRingtone(alertSetting);
						}

						Notification notification = new Notification(R.drawable.ic_notification,
								"Reminder for Alarm from Vocera", System.currentTimeMillis());

						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.ledARGB = 0xffff0000;
						notification.ledOnMS = 500;
						notification.ledOffMS = 1000;
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						if (alertSetting.isVibrate)
						{
							notification.defaults = Notification.DEFAULT_VIBRATE;
						}

						// The tap action is BATTERY_LOW, which onNewIntent treats as opening the
						// first reminder.
						Intent launchIntent = new Intent(context, AlertHistoryActivity.class);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
						launchIntent.setAction("com.torvevik.alert.BATTERY_LOW");
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentIntent = contentIntent;
						RemoteViews views = new RemoteViews("com.torvevik.alert", R.layout.notification_view);
						String alertData = "Reminder for Alarm from Vocera";
						views.setTextViewText(R.id.lblAlertMessage, alertData);
						views.setImageViewResource(R.id.imgAlertLevel, R.drawable.ic_notification);
						views.setTextColor(R.id.lblAlertMessage, 0xff000000);
						views.setTextViewText(R.id.lblTime, new Date().toLocaleString());
						views.setTextColor(R.id.lblTime, 0);
						notification.contentView = views;
						nm.notify(TorvevikConstants.NotificationIds.REMINDER_ALERT, notification);

						Intent popUpIntent = new Intent(AlertHistoryActivity.this, PopupActivity.class);
						popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
						popUpIntent.putExtra("com.torvevik.alert.activities.color",
								alertSetting.alertColor + "");
						// The colour static comes from the alert's own setting, while the colour
						// extra above carries the level setting's colour.
						PopupActivity.alertColor = alertInfo.setting.alertColor + "";
						PopupActivity.alertTime = "" + TorvevikAlertUtils.newDateFormat(alertInfo.time);
						PopupActivity.remiderText = "UNIT:: " + alertInfo.patient.unitName + " BED::" + "\n"
								+ alertInfo.patient.bedName + "Patient Name::" + "\n" + alertInfo.patient.patientName
								+ "\nTime:: " + PopupActivity.alertTime;
						PopupActivity.isNewAlert = false;
						PopupActivity.close = false;
						PopupActivity.reminderAlert = alertInfo;
						// The popup takes what it shows from its own intent, as a later reminder
						// sets these statics again before it opens.
						popUpIntent.putExtra("reminderAlert", alertInfo);
						popUpIntent.putExtra("remiderText", PopupActivity.remiderText);
						popUpIntent.putExtra("alertTime", PopupActivity.alertTime);

						getApplicationContext().startActivity(popUpIntent);
						refreshAlarmList(true, 1);
						isReminderShown = true;
					}
				}

			}

		}

		/**
		 * This method plays the selected ringtone if nothing is playing yet
		 * @param alert
		 */
		private void playRingtone(AlertSetting alert)
		{
			
			// Starts the tone when nothing is playing; with a player present the call only clears
			// isRingPlayCompleted. It resets the counters, takes the play count from the setting,
			// scales and applies the volume on the music stream, and plays the tone named by
			// ringtoneId from AlertToneContentProvider, so id 5 is read from CONTENT_URI/5.
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Playing Ringtone", "AlertHistoryActivity", "playRingtone()");
			isRingPlayCompleted = false;
			try{
				
				if(player == null)
				{
					player = MediaPlayer.create(AlertHistoryActivity.this,Uri.withAppendedPath(AlertToneContentProvider.CONTENT_URI, ringtoneId+""));
					loopCount = 1;
					ringPlayCount = 1;
					// set the volume to the configured percentage of the maximum
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// The play count comes from the setting passed in; loopCount starts at 1 for
					// the play begun here.
					ringPlayCount = alert.ringPlayCount;
					// The setting is a percentage, scaled here to the stream's own maximum.
					// Multiplying before dividing keeps precision. For example, 50 percent with a
					// maximum of 15 gives 750/100 = 7, because integer division drops the
					// fraction. The scaled value overwrites ringtoneVolumn and is kept in
					// ringStreamVolume, which later repeats reuse.
					ringtoneVolumn = (ringtoneVolumn*audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))/100;
					ringStreamVolume = ringtoneVolumn;
					Log.d("volume","Max Volume="+audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringtoneVolumn, 0);
					Log.d("AlarmVolume","Volume set="+audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)+" ParamVolume="+ringtoneVolumn);
					player.start();
					player.setOnCompletionListener(this);
				}
			}catch(IllegalStateException e)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("IllegalState Exception while playing ringtone", "AlertHistoryActivity","playRingtone()", e);	
				Log.e("Error","IllegalState Exception while playing ringtone");
			}
			catch(Exception e)
			{
				Log.e("Error","Exception while playing ringtone");
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while playing ringtone", "AlertHistoryActivity","playRingtone()",  e);
	
			}
			
		}
	
		/**
		 * This method will validate the Day and night settings given for a particular patient
		 * If no alert setting is given it will play the default ringtone
		 * 
		 * @param alert
		 */
		private void setDayNightSetting(AlertSetting alert)
		{
			// Sets ringtoneId and ringtoneVolumn. With both night times empty the general tone and
			// volume apply; otherwise the night or day pair, depending on isNightTime. A null
			// setting falls back to tone id 1 at volume 100.
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Called SetDayNightSetting","AlertHistoryActivity" ,"setDaynightSetting()");
			if(alert != null)
			{
				if(alert.nightStartTime.equalsIgnoreCase("") && alert.nightEndTime.equalsIgnoreCase(""))
				{
					ringtoneId = alert.alertRingToneId;
					ringtoneVolumn = alert.ringtoneVolumn;
				}
				else if(isNightTime(alert.nightStartTime, alert.nightEndTime))
				{
					ringtoneId = alert.nightRingToneId;
					ringtoneVolumn = alert.nightAlertVolume;
				}
				else
				{
					ringtoneId = alert.dayRingToneId;
					ringtoneVolumn = alert.dayAlertVolume;
				}
			}
			else
			{
				ringtoneId = 1;
				ringtoneVolumn = 100;
			}
		}

		/**
		 * This method will convert the given "HH:mm" time to today's time in milliseconds to compare with current time. 
		 * 
		 * @param time
		 * @return
		 */
		 private long parseTime (String time)
			{
				// Turns "HH:mm" into today's time in milliseconds with the seconds zeroed; "22:30"
				// gives today at 22:30:00 plus the current millisecond part, which
				// Calendar.getInstance keeps.
				Calendar calendar = Calendar.getInstance();
				TimeZone tz = TimeZone.getDefault();
				calendar.setTimeZone(tz);
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, time.indexOf(":"))));
				calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(time.indexOf(":") + 1,time.length())));
				calendar.set(Calendar.SECOND, 0);
				Date date = calendar.getTime();
				long dateTime = date.getTime();
				return dateTime;
			}

		/**
		 * True while the current time lies in the night window. A window whose start is later
		 * than its end runs across midnight.
		 */
		private boolean isNightTime(String start, String end)
		{
			// Example window 22:00 to 06:00: the start is later than the end, so 23:15 and 05:00
			// count as night and 12:00 does not. For 01:00 to 05:00 the plain range test applies.
			long now = System.currentTimeMillis();
			long startTime = parseTime(start);
			long endTime = parseTime(end);
			if (startTime <= endTime)
			{
				return startTime <= now && now <= endTime;
			}
			return startTime <= now || now <= endTime;
		}
		/**
		 * this method will play the ringtone for no of times given in the settings 
		 */
		@Override
		public void onCompletion(MediaPlayer arg0) 
		{
			// Repeats the tone until loopCount reaches ringPlayCount: with a count of 3 the first
			// play ends at loop 1, replays bring it to 2 and then 3, and the third completion
			// marks the ring finished. A ringtoneId of 0 also ends it, and the finished player is
			// released in each case.
			player.release();
			player = null;
			if (ringPlayCount == loopCount) 
			{
				if (player != null) 
				{
					player.release();
					player = null;
				}
			}
	
			if (ringtoneId != 0 && loopCount < ringPlayCount)
			{
				try {
				player = MediaPlayer.create(AlertHistoryActivity.this,
						Uri.withAppendedPath(AlertToneContentProvider.CONTENT_URI, ringtoneId + ""));
				if (player != null) 
				{
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// ringStreamVolume holds the stream level set in playRingtone, so it is
					// applied again without being rescaled.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringStreamVolume,0);
					
					player.setOnCompletionListener(this);
					player.start();
					loopCount++;
				}
				}catch (IllegalStateException e) 
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("IllegalState Exception while playing ringtone",
							"AlertHistoryActivity", "onCompletion()", e);
				
				}
				catch (Exception e) 
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while playing ringtone",
							"AlertHistoryActivity", "onCompletion()", e);
					
				}
			}
			else {
				isRingPlayCompleted = true;
			}
		}
	
	}

	/**
	 * This will refresh the list of active patients on every REFRESH TIME
	 */
	public class RefreshAlertListThread extends Thread
	{
		/**
		 * Time of the last refresh; another is due once alertListRefreshTime seconds have passed
		 * since it.
		 */
		private long refreshTime=0;
		private volatile boolean isStop = false;
		private volatile boolean isPause = false;
		/**
		 * Set by the Wi-Fi monitor and by downloads; while set, the loop checks connectivity
		 * before refreshing.
		 */
		private boolean isNetworkError = false;
		/**
		 * Above 1 right after a due refresh, and the connectivity check runs only then; a pass
		 * that is paused or not yet due resets it to 1.
		 */
		private int count = 1;
		
		/**
		 * Constructor
		 */
		public RefreshAlertListThread()
		{
			super("RefreshAlertListTread");
		}

		/**
		 * Set network error
		 * 
		 * @param isNetworkError
		 */
		public void setNetworkError(boolean isNetworkError) {
			this.isNetworkError = isNetworkError;
			
		}
		
		/**
		 * Set stop and start thread on demand
		 * @param isStop
		 */
		public void setStop(boolean isStop)
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshAlertListThread stopped="+isStop, "RefreshAlertListThread","setStop()");
	    	this.isStop = isStop;
	    }
		
		/**
		 * Set pause and resume thread on demand
		 * @param isPause
		 */
		public void setPause(boolean isPause)
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshAlertListThread paused="+isPause, "RefreshAlertListThread","setPause()");
	    	this.isPause = isPause;
	    }

		/**
		 * Loops until stopped. After a network error it waits for connectivity and then announces
		 * it with a STATUS connected broadcast. When due and not paused, it posts a reload of the
		 * current page to the list view, which runs it on the UI thread. It sleeps
		 * alertListRefreshTime seconds between passes, so with 60 it wakes after 60000 ms.
		 */
		@Override
		public void run()
		{
			try 
			{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshAlertListThread is started", "RefreshAlertListThread","run()");
				refreshTime = System.currentTimeMillis();
				while (!isStop)
				{
					try 
					{
						if(isNetworkError && count !=1)
						{
							applicationContext = getApplicationContext();
							boolean isNetworkAvailable = TorvevikAlertUtils.checkNetworkConnection(AlertHistoryActivity.this);

							if (!isNetworkAvailable)
							{
								try
								{
									TorvevikAlertApplication.torvevikLogger.writeDebugLog("Network is not available.RefreshAlertListThread Sleeping for "+ TorvevikAlertApplication.settings.alertListRefreshTime, "RefreshAlertListThread", "run()");
									//Sleep thread for the number of seconds given in alertListRefreshTime
									Thread.sleep(TorvevikAlertApplication.settings.alertListRefreshTime * 1000);
								} 
								catch (Exception e)
								{
									TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while sleeping for Refresh time","RefreshAlertListThread", "run()");
								}
								
								// No network: after the sleep the loop starts over without
								// refreshing.
								continue;
							}
							else
							{
								isNetworkError = false;
								Intent i=new Intent("com.torvevik.alert.STATUS");
					    		   i.putExtra("status", "connected");
					    		   sendBroadcast(i);
					    		   
							}
						}
						
						if (!isPause && (System.currentTimeMillis() >= (refreshTime + (TorvevikAlertApplication.settings.alertListRefreshTime * 1000))))
						{
							count++;
							refreshTime = System.currentTimeMillis();
							//Running this Runnable on Ui Thread to make changes in the View
							alertHistoryView.post(new Runnable() {
								@Override
								public void run()
								{
									TorvevikAlertApplication.torvevikLogger.writeDebugLog("Refreshing Alert List", "RefreshAlertListThread", "run()");
									buttonFooter.setVisibility(View.GONE);
									if(forResumePatientCount>0)
									{
										refreshAlarmList(true, forResumePatientCount);
									}
									else
									{
										refreshAlarmList(true,1);
									}
								}
							});
							
						}
						else
						{
							count = 1;
							
						}
						try 
						{
							
							
							TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshAlertListThread sleeping for "+TorvevikAlertApplication.settings.alertListRefreshTime+" seconds", "RefreshAlertListThread","run()");
							Thread.sleep(TorvevikAlertApplication.settings.alertListRefreshTime*1000);// Sleep for some time and check again
						} catch (Exception ex)
						{
							Log.e("AlertHistoryActivity",""+ex);
						}
					} 
					catch (Exception e)
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in refreshing alert list ","RefreshAlertListThread", "run()", e);
					}
				}
			} 
			catch (Exception ex)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in refreshing alert list ","RefreshAlertListThread", "run()", ex);
			}
		}

		
	}

	/**
	 * This updates the network status on every NETWORK HEART BIT time
	 */
	public class RefreshNetworkThread extends Thread
	{

		
		/**
		 * Time of the last server ping; another is due once networkHeartBitInterval seconds have
		 * passed since it.
		 */
		private long refreshTime=1;
		private volatile boolean isStop = false;
		private volatile boolean isPause = false;
		private boolean isNetworkError = false;
		private int count = 1;
       
		/**
		 * Constructor
		 */
		public RefreshNetworkThread()
		{
			super("RefreshNetworkThread");
		}

		/**
		 * Set network error
		 * 
		 * @param isNetworkError
		 */
		public void setNetworkError(boolean isNetworkError)
		{
			this.isNetworkError = isNetworkError;
			
			
		}
		
		/**
		 * Set stop and start thread on demand
		 * @param isStop
		 */
		public void setStop(boolean isStop) 
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Network Thread stopped="+isStop, "RefreshNetworkThread","setStop()");
    		this.isStop = isStop;
	
    	}
		
		/**
		 * Set pause and resume thread on demand
		 * @param isPause
		 */
		public void setPause(boolean isPause)
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Network Thread paused="+isPause, "RefreshNetworkThread","setPause()");
	    	this.isPause = isPause;
	
	    }

		/**
		 * Loops until stopped: registers the battery receiver if needed, waits an extra heartbeat
		 * interval while the network stays down after an error, and when due and not paused runs a
		 * PingServerTask on the UI thread. The sleep in the finally block follows each pass,
		 * including failed ones.
		 */
		@Override
		public void run() 
		{
			try 
			{

				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Network Thread started","RefreshNetworkThread", "run()");
				refreshTime=System.currentTimeMillis();
				while (!isStop)
				{
					batteryLevel();
					try 
					{

						if(isNetworkError && count !=1)
						{
							
							boolean isNetworkAvailable = TorvevikAlertUtils.checkNetworkConnection(AlertHistoryActivity.this);
							if(!isNetworkAvailable)
							{
								// A heartbeat interval of 0 is written back into the settings as
								// 300 seconds, so the sleep that follows is not zero.
								if(TorvevikAlertApplication.settings.networkHeartBitInterval==0)
								{
									TorvevikAlertApplication.settings.networkHeartBitInterval=300;
								}
								try
								{
									TorvevikAlertApplication.torvevikLogger.writeDebugLog("Network not available, NetworkThread sleeping for networkHeartBitInterval="+TorvevikAlertApplication.settings.networkHeartBitInterval, "RefreshNetworkThread","run()");
									//Sleep thread for the number of seconds given in networkHeartBitInterval
									Thread.sleep(TorvevikAlertApplication.settings.networkHeartBitInterval*1000);
								} 
								catch (Exception e)
								{
									TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in Network Thread","RefreshNetworkThread", "run()", e);
								}
								
							}
							else
							{
								isNetworkError = false;
								
							}
						}
						if (!isPause && (System.currentTimeMillis() >= (refreshTime+(TorvevikAlertApplication.settings.networkHeartBitInterval*1000))))
						{
							count++;
						    refreshTime=System.currentTimeMillis();
						    
							runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									try
									{
										TorvevikAlertApplication.torvevikLogger.writeDebugLog("Checking Connection with server", "RefreshNetworkThread","run()");
										new PingServerTask(AlertHistoryActivity.this,false).execute(null,null);
									}
									catch(Exception e)
									{
										TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while Checking Connection with server", "RefreshNetworkThread","run()",e);
									
									}
										
								}

							});

						}
						else
						{
							count = 1;
							
						}
					} 
					catch (Exception e)
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception Network Thread", "RefreshNetworkThread","run()", e);
	
					}
					finally
					{
						try 
						{
							if(TorvevikAlertApplication.settings.networkHeartBitInterval==0)
							{
								TorvevikAlertApplication.settings.networkHeartBitInterval=300;
							}
							TorvevikAlertApplication.torvevikLogger.writeInfoLog("Network Thread sleeping for networkHeartBitInterval="+TorvevikAlertApplication.settings.networkHeartBitInterval, "RefreshNetworkThread","run()");
							Thread.sleep(TorvevikAlertApplication.settings.networkHeartBitInterval*1000);
							// Sleep for some time and check again
						} catch (Exception e)
						{
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception Network Thread sleep", "RefreshNetworkThread","run()", e);
	
						}
						
					}
				}
			}
			catch(Exception e)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception Network Thread ", "RefreshNetworkThread","run()", e);
			}
		}
		
	}

	// Periodically refreshes the list of unacknowledged alerts
	public class RefreshUnAckAlertListThread extends Thread {
		/**
		 * Time of the last unacknowledged-alert fetch.
		 */
		private long refreshTime = 0;
		private volatile boolean isStop = false;
		private volatile boolean isPause = false;
		private boolean isNetworkError = false;
		private int count = 1;

		public RefreshUnAckAlertListThread() {
			// call the constructor with Thread and give thread name
			super("RefreshAlertListTread");
		}

		public void setNetworkError(boolean isNetError) {
			this.isNetworkError = isNetError;
		}

		public void setStop(boolean stopped) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshUnAckAlertListThread stopped "+ stopped,"RefreshUnAckAlertListThread","setStop()");
			isStop = stopped;
		}

		public void setPause(boolean paused) {
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshUnAckAlertListThread paused "+paused,"RefreshUnAckAlertListThread","setPuase()");
			isPause = paused;
		}

		/**
		 * Same pattern as the list refresh thread with reminderRefreshTime: after an error it
		 * waits for connectivity, and when due and not paused it starts a
		 * DownloadUnAcknoledgedAlertTask. With 30 seconds it sleeps 30000 ms per pass.
		 */
		@Override
		public void run() {
			try {
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("UnAckAlertListThread started","RefreshUnAckAlertListThread","run()");
				refreshTime = System.currentTimeMillis();

				while (true) {
					// if thread stop , then simply end the thread run
					if (isStop) {
						break;
					}

					try {
						if (isNetworkError && count != 1) {
							boolean isConnected = TorvevikAlertUtils
									.checkNetworkConnection(AlertHistoryActivity.this);
							if (isConnected) {
								isNetworkError = false;
							} else {
								try {
									Thread.sleep(TorvevikAlertApplication.settings.reminderRefreshTime * 1000);
								} catch (Exception e) {
									TorvevikAlertApplication.torvevikLogger.writeErrorLog("Network not available sleeping UnAckAlertListThread for reminderRefreshTime="+TorvevikAlertApplication.settings.reminderRefreshTime,"RefreshUnAckAlertListThread","run()",e);
								}
								continue;
							}
						}

						// A pass that is paused or not yet due resets count to 1, so the next pass
						// skips the connectivity check.
						if (isPause
								|| System.currentTimeMillis() < refreshTime
										+ TorvevikAlertApplication.settings.reminderRefreshTime
										* 1000) {
							count = 1;
						} else {
							count++;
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

	/**
	 * Starts the Wi-Fi logout countdown when a connectivity, network-state or Wi-Fi-state
	 * broadcast reports a state other than Connected, and stops it when Connected. A missing
	 * network info object counts as disconnected for the two Wi-Fi actions.
	 */
	public class WiFiStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent.getAction().equals(
						ConnectivityManager.CONNECTIVITY_ACTION)) {
					Bundle b = intent.getExtras();

					if (b != null) {
						NetworkInfo info = (NetworkInfo) b
								.get(ConnectivityManager.EXTRA_NETWORK_INFO);
						if (info.getState().toString().equalsIgnoreCase(
								"Connected")) {
							Log.d("AutoLog", "Connectivity Manager: Connected ");
							stopWifiLogoutTimer();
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
						if (info != null
								&& info.getState().toString().equalsIgnoreCase(
										"Connected")) {
							Log.d("AutoLog", "WiFi Manager: Connected ");
							stopWifiLogoutTimer();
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
						if (info != null
								&& info.getState().toString().equalsIgnoreCase(
										"Connected")) {
							Log.d("AutoLog", "WiFi Manager: Connected ");
							stopWifiLogoutTimer();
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
	 * Uploads one status string for one alert id through WSClient; myReminder starts it from a
	 * worker thread.
	 */
	public class UpdateAlertStatusTask extends
			AsyncTask<Void, String, Boolean> {

		private int alertId = 0;
		private String alertStatus = "";

		private AlertInfo updatedAlert = myAlert;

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
			// Runs on the UI thread. The outcome is stored on the alert myAlert held when this
			// task was created.
			updatedAlert.isStatusUpdatedToServer = result;
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert status=" + alertStatus + " on server isUpdated="+ result + " for Alert=" + updatedAlert.alertId,"UpdateAlertStatusTask","onPostExecute()");
		}
	}
	
	/**
	 * Same upload as UpdateAlertStatusTask, but the result is recorded on the alert currentAlert
	 * held when the task was created.
	 */
	public class UpdateCurrentAlertStatusTask extends
		AsyncTask<Void, String, Boolean> {

		private int alertId = 0;
		private String alertStatus = "";

		private AlertInfo updatedAlert = currentAlert;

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
			// The result goes to the alert that was current when this task was created.
			updatedAlert.isStatusUpdatedToServer = result;
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert status=" + alertStatus + " on server isUpdated="+ result + " for Alert=" + alertId,"UpdateCurrentAlertStatusTask","onPostExecute()");
		}
	}

}
