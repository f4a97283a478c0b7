package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.PatientInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;

/**
 * A Class to display list of patients
 */
public class PatientBedListActivity extends MainActivity implements
		AdapterView.OnItemClickListener {
	/** Element to hold patient name,bed no etc.. */
	private ListView patientListView;

	/** Position of the row most recently rendered by the adapter */
	private int selectedIndex = 0;

	/** Array List to hold patient details*/
	private ArrayList<PatientInfo> patientList = null;

	/** Instantiate a new thread to refresh bed list */
	private RefreshBedList refreshBedListThread = null;

	/** Integer variable to describe the position of the refresh bed list*/
	private int position = 0;

	/** Instance holds allert dialog. */
	private AlertDialog alertDialog = null;

	/** Image View to diplay wifi connectivity status*/
	private ImageView wifiStatus = null;

	/** Image Button to navigate to back screen*/
	private ImageButton backButton = null;

	/** Instance to check whether WiFi is on or not*/
	private WiFiStateReceiver wifiReceiver = null;

	/** Dialog to display messages to the user */
	private Dialog messageDialog = null;

	/** Instantiate a push service intent*/
	private Intent pushServiceIntent = null;

	/**
	 * To initialize UI Componets like objects for controls like buttons etc
	 */
	public void initUI() {
		try {
			// Window features must be requested before setContentView; Android throws if the order
			// is reversed.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_patient_bed_list);
			wifiStatus = (ImageView) findViewById(R.id.imgStatus);
			patientListView = (ListView) findViewById(R.id.lvPatientlist);
			backButton = (ImageButton) findViewById(R.id.ibMenu);
			((TextView) findViewById(R.id.lblUserName))
					.setText(TorvevikAlertApplication.loginUser.getUserFullName());

		} catch (Exception e) {
			if (e != null)
				Log.e("Error", "Error occured while initializing UI elements");
		}
	}

	/**
	 * To check whether the push service is running.if its not already running
	 * then start the same.
	 */
	public void checkPushService() {
		try {
			// In demo mode no push service is started and its status is left untouched.
			if (!TorvevikAlertApplication.settings.isDemo) {
				// to check whether push service is running or not
				if (!TorvevikAlertUtils.isReceiverThreadStarted()) {
					pushServiceIntent = new Intent(getApplicationContext(),
							TorvevikPushClientService.class);
					startService(pushServiceIntent);
					TorvevikAlertApplication.iTorvevikPushClientService
							.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
				}
			}
		} catch (RemoteException re) {
			// RemoteException can only come from setStatus on the push service interface.
			TorvevikAlertApplication.torvevikLogger.writeErrorLog(
					"Remote while checking push service",
					"PatientBedListActivity", "checkPushService()", re);
		} catch (Exception ex) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Exception while checking push service",
						"PatientBedListActivity", "checkPushService()", ex);
			}
		}
	}

	/**
	 * register WiFibroadcast recevier
	 */
	public void registerWifiBroadcastReceiver() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.torvevik.alert.WiFiON");
				filter.addAction("com.torvevik.alert.WiFiOFF");
				wifiReceiver = new WiFiStateReceiver();
				registerReceiver(wifiReceiver, filter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * initiate the params which are required
	 */
	public void initParams() {
		try {
			wifiStatus.setImageResource(R.drawable.green_dot);
			if (AlertHistoryActivity.statusCheck) {
				wifiStatus.setImageResource(R.drawable.green_dot);
			} else {
				wifiStatus.setImageResource(R.drawable.red_dot);
			}
			// A list already held is re-bound without a network call; only a null list triggers a
			// download with the loading dialog.
			if (patientList == null) {
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Patient List is null", "PatientBedListActivity",
						"onCreate()");
				// Download Patient list
				new DownloadBedListTask(false).execute(new Void[] { null, null });
			} else {
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Patient List is NOT null", "PatientBedListActivity",
						"onCreate()");
				patientListView.setAdapter(new PatientListAdapter(patientList));
			}
		} catch (Exception ex) {

			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
						.writeErrorLog(
								"Error occured in patient history while initializing paramters",
								"PatientHistoryActivity", "initParams()", ex);
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			messageHandler.setInvalidSessionListener(this);
			messageHandler.setNetworkErrorListener(this);
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Showing patient list", "PatientBedListActivity",
						"onCreate()");
			}
			// initUI must run first: initParams and the listeners below use views it looks up, and
			// if it fails those views stay null and the outer catch ends setup early.
			initUI();
			checkPushService();
			initParams();
			registerWifiBroadcastReceiver();
			// /To populate patient list to the View and to navigate to patient
			// history screen to view patient details.
			patientListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, final int position, long id) {
							try {
								TorvevikAlertApplication.isFromPatientList = true;
								// Clicks on an empty or null list do nothing.
								if (patientList != null
										&& patientList.size() > 0) {
									Bundle bundle = new Bundle();
									bundle.putBoolean("PatientHistory", true);
									// "" + bedName turns a null bed name into the text "null".
									bundle.putString(
											"BedName",
											""
													+ patientList.get(position).bedName);
									Intent intent = new Intent(
											PatientBedListActivity.this,
											AlertHistoryActivity.class);
									intent.putExtras(bundle);
									// Keys match by exact spelling; the bundle carries
									// "PatientHistory" and this extra carries "PatientHisotry" as
									// separate entries.
									intent.putExtra("PatientHisotry", "true");
									startActivity(intent);
								}
							} catch (Exception e) {
								if (TorvevikAlertApplication.torvevikLogger != null) {
									TorvevikAlertApplication.torvevikLogger
											.writeErrorLog(
													"Error while navigating to patient history screen",
													"PatientBedListActivity",
													"onCreate()", e);
								}
							}
						}
					});
			// To navigate to back screen
			backButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					closeActivity();

				}
			});

		} catch (Exception ex) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
						.writeErrorLog(
								"Error occured while displaying patient list",
								"PatientBedListActivity", "onCreate()", ex);
			}
		}

	}

	/**
	 * If a logout has been requested, closes this screen, navigates to the
	 * login screen and exits the process.
	 */
	@Override
	public void onResume() {
		try {
			// Logout and session flags are static and shared; clearing them before leaving means
			// the request is handled only once.
			if (AlertHistoryActivity.isLogout) {
				TorvevikAlertApplication.torvevikLogger
						.writeInfoLog("Logging out from Application",
								"AlertHistoryActivity", "onResume()");
				AlertHistoryActivity.isLogout = false;
				AlertHistoryActivity.isSessionExpired = false;
				AlertHistoryActivity.closeNotoficationManager();
				finish();
				// Intent to navigate to the Login Screen
				Intent intent = new Intent(PatientBedListActivity.this,
						LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// The process ends here, so in the logout branch the super.onResume call below is
				// never reached.
				System.exit(0);
			}
		} catch (Exception e) {
			Log.e("Error",
					"Exception while logging out an application PatientBedListActivity:onResume()");
		}
		// While the list is shown it follows the server; onPause and closeActivity stop the thread.
		if (refreshBedListThread == null) {
			refreshBedListThread = new RefreshBedList();
			refreshBedListThread.start();
		}
		// Runs after the logout check, only when the process keeps running.
		super.onResume();

	}

	/**
	 * When user clicks on any of the patient list
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int index,
			long id) {
	}

	/**
	 * Finishes this screen when a child activity returns a logout or exit
	 * result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Code result.popToAlertHistory is passed up to this screen's own caller before finishing, so a stack of
		// screens unwinds together. 1002 finishes without a result; other codes keep this screen
		// open.
		switch (resultCode) {
		case TorvevikConstants.result.popToAlertHistory:
			setResult(TorvevikConstants.result.popToAlertHistory);
			finish();
			break;
		case 1002:
			finish();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/** Disable option menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// clear() then removes every remaining item, so the menu is always empty.
		menu.removeItem(R.id.common_menu_logout);
		menu.removeItem(R.id.common_menu_exit);
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds one PatientInfo per row, showing name, bed and a coloured role label.
	 */
	private class PatientListAdapter extends ArrayAdapter<PatientInfo> {
		LinearLayout colorLayout = null;
		TextView patientName = null;
		TextView bedNumber = null;
		TextView role = null;

		public PatientListAdapter(ArrayList<PatientInfo> patientList) {
			super(PatientBedListActivity.this,
					R.layout.patient_bed_list_row, patientList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PatientBedListActivity.this.selectedIndex = position;
			PatientInfo patientInfo = (PatientInfo) getItem(position);
			// Every call inflates a new row and ignores convertView; the four view fields always
			// point at the most recently built row.
			View view = getLayoutInflater().inflate(
					R.layout.patient_bed_list_row, null);
			try {
				patientName = (TextView) view
						.findViewById(R.id.lblPatientName);
				colorLayout = (LinearLayout) view
						.findViewById(R.id.colorLayout);
				role = (TextView) view.findViewById(R.id.lblRole);
				bedNumber = (TextView) view.findViewById(R.id.lblBedValue);
				// An empty or "-" name is shown centred as "--". A null name or role throws here
				// and the row is returned with only the fields set so far.
				if (patientInfo.patientName.equalsIgnoreCase("")
						|| patientInfo.patientName.equalsIgnoreCase("-")) {
					patientName.setGravity(Gravity.CENTER);
					patientName.setText("--");
				} else {
					patientName.setGravity(Gravity.LEFT);
					patientName.setText(""+patientInfo.patientName);
				}
				bedNumber.setText(""+patientInfo.bedName);
				// Role codes match case-insensitively; any other code keeps the row layout's
				// default colour and label.
				if (patientInfo.role.equalsIgnoreCase("p")) {
					colorLayout.setBackgroundColor(Color.parseColor("#D77603"));
					role.setText("Primary");
				} else if (patientInfo.role.equalsIgnoreCase("s")) {
					colorLayout.setBackgroundColor(Color.parseColor("#328AAF"));
					role.setText("Secondary");
				} else if (patientInfo.role.equalsIgnoreCase("fp")) {
					colorLayout.setBackgroundColor(Color.parseColor("#FEB429"));
					role.setText("Forwarded Primary");
				} else if (patientInfo.role.equalsIgnoreCase("fs")) {
					colorLayout.setBackgroundColor(Color.parseColor("#5CC8F5"));
					role.setText("Forwarded Secondary");

				}
			} catch (Exception ex) {
				if (TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger
							.writeErrorLog(
									"Error occured while dispalying patient list",
									"PatientListAdapter", "getView()", ex);
				}
			}

			return view;
		}
	}

	/**
	 * A async task to download patient List
	 */
	private class DownloadBedListTask extends
			AsyncTask<Void, Void, ArrayList<PatientInfo>> {

		/** A flag to state whether the task is called by a thread or not */
		private boolean fromThread = false;

		/**
		 * Constructor
		 * 
		 * @param fromThread
		 */
		public DownloadBedListTask(boolean fromThread) {
			// Runs on the creating thread; the flag decides whether the loading dialog and the
			// empty-list message are shown.
			Log.d("DownloadBedListTask",
					"DownloadBedListTask...``````````````...onPreExecute");
			this.fromThread = fromThread;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// Refreshes started by RefreshBedList run silently, without the loading dialog.
			if (!fromThread) {
				showDialog(TorvevikConstants.dialog.progressDialog);
				progressDialog.setMessage("Loading patient list...");
			}

			super.onPreExecute();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected ArrayList<PatientInfo> doInBackground(Void... arg0) {
			ArrayList<PatientInfo> patientInfoList = null;
			// /patient List Refershed from thread
			if (fromThread) {
				// No progress dialog is passed, so the web call has none to update.
				patientInfoList = new WSClient(PatientBedListActivity.this)
						.doGetPatientBedList(null, messageHandler);
			} else {
				// /patient List loaded with the progress dialog
				patientInfoList = new WSClient(PatientBedListActivity.this)
						.doGetPatientBedList(progressDialog, messageHandler);
			}
			return patientInfoList;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<PatientInfo> result) {
			if (progressDialog != null) {
				// /If the activity is called from thread, then dialog wont be
				// canceled since its not been initialized
				if (progressDialog.isCancel && !fromThread) {
					// /Reset the flag if the dialog is been cancelled by the
					// user
					progressDialog.isCancel = false;
				}
			}
			if (!fromThread) {
				try {
					// /check if the dialog is currently being showed on the
					// screen
					if (progressDialog != null && progressDialog.isShowing()
							&& !PatientBedListActivity.this.isFinishing()) {
						dismissDialog(TorvevikConstants.dialog.progressDialog);
					}
				} catch (Exception e) {
					Log.e("PatientBedListActivity", e.getMessage() + "");
				}
			}
			// A null or empty result clears the list so old rows disappear; only a user-started
			// load reports it.
			if (result != null && result.size() > 0) {
				patientList = result;
				patientListView.setAdapter(new PatientListAdapter(patientList));
				patientListView.setSelection(position);
			} else {
				patientListView.setAdapter(null);
				if (!fromThread)
					showMessageDialog("No patient available");
			}
		}
	}

	/*
	 * To override pause event
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		if (refreshBedListThread != null) {
			try {
				TorvevikAlertApplication.torvevikLogger
						.writeDebugLog(
								"PatientBedListActivity puased, RefreshBedList thread stopped",
								"PatientBedListActivity", "onPuase()");
				// The flag ends the loop at its next check, and the interrupt wakes the thread
				// from its sleep.
				refreshBedListThread.setStop(true);
				refreshBedListThread.interrupt();
				refreshBedListThread = null;
			} catch (Exception ex) {

			}
		}
		super.onPause();
	}

	/*
	 * Releases the WiFi receiver registered in onCreate
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		try {
			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		} catch (Exception ex) {
			Log.e("Error", "Error occured while destroying PatientList screen "
					+ ex.toString());
		}
		super.onDestroy();
	}

	/**
	 * To close the activty(RefreshBedList,MessageDialog and progress dialog)
	 */
	@Override
	public void closeActivity() {
		// Each dialog field is nulled after dismissal, so the same checks in finish(), which this
		// method calls last, find nothing left to close.
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
				MessageHandler.dlg = null;
			}
			if (refreshBedListThread != null) {
				try {
					TorvevikAlertApplication.torvevikLogger
							.writeDebugLog(
									"Closing PatientBedListActivity, RefreshBedList thread stopped",
									"PatientBedListActivity", "closeActivity()");
					refreshBedListThread.setStop(true);
					refreshBedListThread.interrupt();
					refreshBedListThread = null;
				} catch (Exception e) {

				}
			}
			// Nulled after unregistering so the same check in finish() skips it; unregistering an
			// unregistered receiver throws IllegalArgumentException.
			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		} catch (Exception ex) {
			if (ex != null)
				Log.e("Error", "Error occured while closing PatientList screen "
						+ ex.toString());
		}
		finish();
	}

	/*
	 * Overriden finish method of activity
	 */
	@Override
	public void finish() {
		// Closing opened dialogs
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
				MessageHandler.dlg = null;
			}

			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		} catch (Exception ex) {
			if (ex != null)
				Log.e("Error",
						"Error occured while finishing PatientList screen "
								+ ex.toString());
		}
		super.finish();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// On network or server errors the screen just closes; otherwise the logout menu id is set
		// as the result first.
		if (WSClient.isNetworkError || WSClient.isServerError
				|| WSClient.isPatientListNetworkError) {
			dialog.dismiss();
			closeActivity();
		} else {
			dialog.dismiss();
			setResult(R.id.common_menu_logout);
			closeActivity();
		}
	}

	/**
	 * To display a message dialog; pressing OK closes the screen
	 * 
	 * @param message
	 */
	public void showMessageDialog(String message) {
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			// Any visible message dialog is replaced so at most one is shown.
			messageDialog = new Dialog(PatientBedListActivity.this);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog.setContentView(R.layout.dialog_login_message);
			TextView txtMessage = (TextView) messageDialog
					.findViewById(R.id.txtMessage);
			txtMessage.setText(""+message);
			Button dialogOK = (Button) messageDialog
					.findViewById(R.id.messageOk);
			dialogOK.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Dismissing the dialog also closes the whole screen.
					messageDialog.dismiss();
					closeActivity();
				}
			});
			// Not shown while finishing, so no window is attached to a screen that is going away.
			if (!isFinishing()) {
				messageDialog.show();
			}

		}

		catch (Exception e) {

		}
	}

	/**
	 * To display a popup with the given message; pressing OK closes the
	 * screen.
	 */
	public void popAbout(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// alertDialog holds the latest popup, which is the one dismissed
								// here.
								alertDialog.dismiss();
								closeActivity();
							}
						});
		alertDialog = builder.create();
		if (alertDialog != null) {
			alertDialog.show();
		}
	}

	/**
	 * Handles only the two app-defined WiFi actions registered in registerWifiBroadcastReceiver.
	 */
	public class WiFiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.torvevik.alert.WiFiON")) {
				Log.d("demo", "WiFiON");
				try {
					// The status icon changes only when showPatientName is off.
					if (!(TorvevikAlertApplication.settings.showPatientName)) {
						wifiStatus.setImageResource(R.drawable.green_dot);
					}
				} catch (Exception ex) {
					Log.d("WifiReceiver", " WifiON " + ex.toString());
				}
			} else if (intent.getAction().equals(
					"com.torvevik.alert.WiFiOFF")) {
				Log.d("demo", "WiFiOFF");
				try {
					if (!(TorvevikAlertApplication.settings.showPatientName)) {
						wifiStatus.setImageResource(R.drawable.red_dot);
					}
				} catch (Exception ex) {
					Log.d("WifiReceiver", " WifiON " + ex.toString());
				}
			}
		}
	}

	/**
	 * To periodically refresh the patient bed list at the configured
	 * refresh interval
	 */
	public class RefreshBedList extends java.lang.Thread {
		/**
		 * Constructor
		 */
		public RefreshBedList() {
			super("refreshBedListThread");
		}

		/** flag to stop the thread */
		private volatile boolean isStop = false;

		/**
		 * sets the flag that stops the thread
		 * 
		 * @param isStop
		 */
		public void setStop(boolean isStop) {
			this.isStop = isStop;
		}

		/**
		 * starts running the thread to refresh the patient list (Overridden
		 * run() method of Thread class)
		 */
		@Override
		public void run() {
			try {
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Refresh Bed List thread started", "RefreshBedList",
						"run()");
				while (true) {
					// The flag is read once per cycle, before each sleep.
					if (isStop) {
						return;
					}
					try {
						// alertListRefreshTime is in seconds, e.g. 30 gives a 30000 ms sleep. An
						// interrupted sleep is only logged, so the download step below still runs
						// once before isStop is checked again.
						Thread.sleep(TorvevikAlertApplication.settings.alertListRefreshTime * 1000);
					} catch (Exception e) {
						TorvevikAlertApplication.torvevikLogger
								.writeErrorLog(
										"Exception in refreshBedlist while sleeping",
										"RefreshBedList", "run()", e);
					}
					try {
						// /Get first visible position of the ListView in order
						// to maintain the position
						position = patientListView.getFirstVisiblePosition();
						new DownloadBedListTask(true).execute();
					} catch (Exception e) {
						TorvevikAlertApplication.torvevikLogger
								.writeErrorLog("Exception in Downloading bedlist",
										"RefreshBedList", "run()", e);
					}

				}
			} catch (Exception e) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Exception in RefreshBedList thread", "RefreshBedList",
						"run()", e);
			}
		}
	}
}
