/*
 * Shows a paged history of alerts for one bed, whose name comes from the "BedName" intent extra.
 * onCreate looks up views, resets the paging state and starts a DownloadPatientAlarmsTask. Outside
 * demo mode it also registers a receiver that turns a status dot green or red on the app's own
 * WiFi broadcasts. Each task calls WSClient.doGetAlertList off the UI thread with a starting row.
 * Its onPostExecute swaps in a new adapter, records the first and last alerts of the page and
 * wires Next and Previous, whose clicks start a new task at a computed row. The scroll listener
 * and both button handlers share maxVisibleAlerts, noOfAlertsToDownload and the first and last
 * alert fields to decide whether the button footer is visible.
 */
package com.torvevik.alert.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;
import com.torvevik.alert.util.ProgressDialogManager;
import com.torvevik.alert.util.torveVikLogger;

import java.util.ArrayList;

public class PatientHistoryActivity extends Activity {
	
	private ImageButton backButton = null;
	private ImageView wifiStatus = null;
	private ListView patientHistoryListView = null;
	private Dialog messageDialog = null;
	/**
	 * Last list accepted by updatePatientAlarmList. In user mode with unread view it becomes null
	 * after an empty download. onPostExecute checks it to decide whether an empty result shows the
	 * "no alerts" message.
	 */
	private ArrayList<AlertInfo> patientHistoryAlarmList = null;
	/**
	 * Usually the same list object as patientHistoryAlarmList. In demo mode with the unread view
	 * it is the source that gets filtered down to unread alerts.
	 */
	private ArrayList<AlertInfo> patientHistoryAlarmListGlobal = null;
	/**
	 * Picks the unread or all branch in updatePatientAlarmList and which message text an empty
	 * result shows.
	 */
	private boolean isViewUnread = false;
	/**
	 * Passed to the first refresh from onCreate. A true value makes the task skip the progress
	 * dialog and pass null to WSClient.
	 */
	private boolean fromThread = false;
	private DownloadPatientAlarmsTask downloadPatientAlarmsTask = null;
	private String bedName = "";
	/**
	 * Starting row of the first download, reset to 0 in initParams.
	 */
	private int rowNumber = 0;
	/**
	 * Holds the start row of the most recent Next or Previous request.
	 */
	private int forResumePatientCount = 0;
	/**
	 * Set only once, while still -1, and only from a page that is not the last. Example: rows 1 to
	 * 20 of 55 set it to 20, which then serves as the page size for Previous and the footer
	 * checks.
	 */
	private int noOfAlertsToDownload = -1; // This is dynamic number based on from to Alert number eg 1 to 20
	/**
	 * Replaced from each non-empty page. Its rowNumber and totalNumberOfAlerts drive Next, the
	 * counter and the footer logic.
	 */
	private AlertInfo lastAlertInList = null;
	/**
	 * First alert of the current page. It is compared with the page size to tell whether earlier
	 * pages exist.
	 */
	private AlertInfo firstAlertInList = null;
	private Button next = null, previous = null;
	private ImageButton iNext = null, iPrevious = null;
	private TextView alertCounter = null;
	private LinearLayout buttonFooter = null;
	/**
	 * Only grows, taking the largest visibleItemCount seen in onScroll. The Next click compares it
	 * with the rows left.
	 */
	private int maxVisibleAlerts = 0; // maxed visible alerts, required for hiding footer
	/**
	 * Filter and receiver are created only outside demo mode, so in demo mode both stay null and
	 * the unregister guards skip them.
	 */
	private IntentFilter userStatusIntentFilter = null;
	private WifiReceiver wifiReceiver = null;
	/**
	 * Assigned in onCreateDialog, so it is null until the progress dialog is first shown.
	 */
	protected ProgressDialogManager progressDialog = null;
	/**
	 * Handed to every WSClient call made by the download task.
	 */
	protected MessageHandler messageHandler = new MessageHandler(this);
	private PatientHistoryAdapter patientHistoryAdapter = null;
	
	/**
	 * Must run after setContentView, because the views are looked up in the inflated layout. It
	 * must also run before initParams, which uses wifiStatus. A lookup failure is swallowed and
	 * leaves the remaining fields null.
	 */
	public void initUI() {
		try {
			backButton = (ImageButton)findViewById(R.id.ibBack);
			wifiStatus = (ImageView)findViewById(R.id.ivWifiStatus);
			patientHistoryListView = (ListView)findViewById(R.id.lvPatientHistory);
			previous = (Button) findViewById(R.id.btnPrevious);
			next = (Button) findViewById(R.id.btnNext);
			iNext = (ImageButton) findViewById(R.id.ibNext);
			iPrevious = (ImageButton) findViewById(R.id.ibPrevious);
			alertCounter = (TextView) findViewById(R.id.txtAlertCounter);
			buttonFooter = (LinearLayout) findViewById(R.id.llButtons);
		} catch (Exception e) {
			// errors while looking up views are ignored
		}
		
		
	}
	
	/**
	 * Resets the paging state for a fresh screen and sets the status dot to red until a WiFi
	 * broadcast arrives.
	 */
	public void initParams() {

		try {
			
			// Concatenating with "" turns a missing extra into the text "null", so bedName is
			// never a null reference.
			bedName = (""+ getIntent().getStringExtra("BedName"));
			rowNumber = 0;
			fromThread = false;
			forResumePatientCount = 0;
			wifiStatus.setBackgroundResource(R.drawable.red_dot);
			// The logger is a shared static on the application object. It is created once, and
			// only outside demo mode.
			if (!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.torvevikLogger == null) {
				// Logger
				TorvevikAlertApplication.torvevikLogger = torveVikLogger.getLoggerInstance(getApplicationContext());
			}
			// first time display
			 if (patientHistoryAlarmList != null) {
				 
				    // This runs only when a list was already accepted by updatePatientAlarmList.
				    // On the first call from onCreate the field is still null.
				    patientHistoryAdapter = new PatientHistoryAdapter(patientHistoryAlarmList);
					patientHistoryListView.setAdapter(patientHistoryAdapter);
			}
			
			
		} catch (Exception e) {
			// errors while initialising parameters are ignored
		}
	}
	
	/**
	 * Cancels any running download and starts a new one.
	 * @param fromThread - Whether the download runs without the progress dialog
	 * @param rowNumber - Row number to start downloading from
	 */
	
	public void refreshPatientHistory(boolean fromThread, int rowNumber) {
		try {
			// Cancelling the older task stops its onPostExecute from running, so only the newest
			// request updates the list and buttons.
			if(downloadPatientAlarmsTask != null) {
				downloadPatientAlarmsTask.cancel(true);
				downloadPatientAlarmsTask = null;
			}
			// The task keeps its own copies of fromThread and bedName, so later changes to the
			// fields do not affect a running download.
			downloadPatientAlarmsTask = new DownloadPatientAlarmsTask(fromThread,bedName);
			// rowNumber reaches doInBackground as params[0].
			downloadPatientAlarmsTask.execute(rowNumber);
		} catch (Exception e) {
			if (TorvevikAlertApplication.torvevikLogger != null)
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while refreshing patient history screen", "PatientHistoryActivity", "refreshPatientHistory()", e);
		}
	}
	
	public void registerWifiBroadcastReceiver() {
		try {
			// Sender must hold TorvevikConstants.OWN_BROADCAST_PERMISSION. With a null handler,
			// onReceive runs on the main thread, so it can touch views directly.
			if (!TorvevikAlertApplication.settings.isDemo) {
				userStatusIntentFilter = new IntentFilter();
				userStatusIntentFilter.addAction("com.torvevik.alert.WiFiON");
				userStatusIntentFilter.addAction("com.torvevik.alert.WiFiOFF");
				wifiReceiver = new WifiReceiver();
				registerReceiver(wifiReceiver, userStatusIntentFilter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
			}
		} catch (Exception e) {
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while registering Wifi broadcast receiver ", "PatientHistoryActivity", "registerWifiBroadcastReceiver()", e);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_patient_history);
			// Order matters: views first, then parameters that use them, then the download,
			// receiver and listeners. One try block covers them all, so a failure skips every
			// later step.
			initUI();
			initParams();
			refreshPatientHistory(fromThread,rowNumber);
			registerWifiBroadcastReceiver();
			// lastVisibleItem keeps the previous first visible position to tell scroll direction.
			// preLast guards against repeated bottom hits.
			patientHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				int lastVisibleItem = 0;
				int preLast = -1;
				boolean isScrollStopped = false;
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// isScrollStopped is only logged here.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						Log.i("scroll", "Scrolling stoped=" + isScrollStopped);
						isScrollStopped = true;
					} else {
						isScrollStopped = false;
				
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// Index one past the last visible row. Example: first 10, visible 8, total 18
					// gives 18, which equals the total, so the list is at its bottom.
					final int lastItem = firstVisibleItem + visibleItemCount;
					if (visibleItemCount > maxVisibleAlerts) {
						maxVisibleAlerts = visibleItemCount;
					}
					if (firstVisibleItem > lastVisibleItem) {
						// scrolling down
						Log.i("scroll","scrolling down...");
						// The footer may appear only when more alerts exist than one page holds.
						// Example: total 55 with page size 20 qualifies. Reaching the bottom then
						// shows it, and any other position hides it.
						if (lastAlertInList != null && noOfAlertsToDownload > 0 && lastAlertInList.totalNumberOfAlerts > noOfAlertsToDownload) {
							if (lastItem == totalItemCount) {
								if (preLast != lastItem) { // to avoid multiple calls for last item
									Log.d("scroll", "Scrolled down, showing Footer 2");
									buttonFooter.setVisibility(View.VISIBLE);
									preLast = -1;
								}
							} else {
								buttonFooter.setVisibility(View.GONE);
							}
						} else {
							buttonFooter.setVisibility(View.GONE);
						}
					} else if (firstVisibleItem < lastVisibleItem) {
						// scrolling up
						if (visibleItemCount == totalItemCount) {
							// whole list fits on screen
							Log.d("scroll","Up 1, showing footer");
							buttonFooter.setVisibility(View.VISIBLE);
						} else if (firstAlertInList != null && noOfAlertsToDownload > 0 && firstAlertInList.rowNumber > noOfAlertsToDownload) {
							if (patientHistoryListView.getChildAt(patientHistoryListView.getFirstVisiblePosition()) != null) {
								// Reads the row number that getView stores as each row's tag. The
								// footer is shown once the top row is the page's first alert.
								int firstItem = Integer.parseInt(""+ (patientHistoryListView.getChildAt(patientHistoryListView.getFirstVisiblePosition()).getTag()).toString());
								if (firstItem == (firstAlertInList.rowNumber)) {
									buttonFooter.setVisibility(View.VISIBLE);
								}
							} else {
								buttonFooter.setVisibility(View.GONE);
							} 
						} else {
							buttonFooter.setVisibility(View.GONE);
						}
					}
					// Saved for the next call's direction test.
					lastVisibleItem = firstVisibleItem;
					
					
				}
			});
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeActivity();
					
					
				}
			});
			
		} catch (Exception e) {
			if(TorvevikAlertApplication.torvevikLogger != null)
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while displaying patient history screen", "PatientHistoryActivity", "onCreate()", e);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog dialog.progressDialog is the progress dialog the downloads show, kept in progressDialog for WSClient.
		if (id == TorvevikConstants.dialog.progressDialog) {
			// Activity caches dialogs made here per id, so later showDialog calls reuse this
			// instance and the field keeps pointing at it.
			progressDialog = new ProgressDialogManager(this);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.patient_history, menu);
		return true;
	}

	/**
	 * Takes a starting row as its single Integer parameter and yields the downloaded page, or null
	 * when the call threw.
	 */
	private class DownloadPatientAlarmsTask extends AsyncTask<Integer, Void, ArrayList<AlertInfo>> {
		private boolean fromThread = false;
		private String bedName = "";
		
		public DownloadPatientAlarmsTask(boolean fromThread, String bedName) {
			this.fromThread = fromThread;
			this.bedName = bedName;
			
		}
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread. setMessage must follow showDialog, because showDialog is what
			// assigns progressDialog on first use.
			try {
				if (!fromThread) {
					showDialog(TorvevikConstants.dialog.progressDialog);
					progressDialog.setMessage("Loading alarm list...");
				}
			} catch (Exception e) {
				Log.e("Error", "Error occured while downloadig patient alarm list DownloadPatientAlarmsTask:onPreExecute()");
			}
			super.onPreExecute();
		}

		@Override
		public ArrayList<AlertInfo> doInBackground(Integer... params) {
			ArrayList<AlertInfo> alertList = null;
			try {
				
				if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("GetAlertHistory called Thread=" +fromThread +" RowCount="+params[0], "DownloadAlertTask", "doInBackground()");
				
				// Background downloads pass no dialog, so WSClient gets null instead of a dialog
				// to update.
				if (fromThread) {
					alertList = (new WSClient(PatientHistoryActivity.this)).doGetAlertList(null, messageHandler, params[0], bedName,true);
				} else {
					alertList = (new WSClient(PatientHistoryActivity.this)).doGetAlertList(progressDialog, messageHandler, params[0], bedName,true);
				}
				
			} catch (Exception e) {
				Log.e("Error", "Error occured while calling patient alarm list");
				
			}
			// Null here reaches onPostExecute, which handles it the same way as an empty list.
			return alertList;
		}

		@Override
		protected void onPostExecute(ArrayList<AlertInfo> patientAlarmList) {
			// Runs on the UI thread: dismisses the progress dialog, stores the list, then either
			// builds the page UI or handles an empty result.
			super.onPostExecute(patientAlarmList);
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Called before the emptiness check so the stored lists reflect this result,
				// including a null.
				updatePatientAlarmList(patientAlarmList);
				if (patientAlarmList != null && patientAlarmList.size() > 0) {
					
					if (messageDialog != null && messageDialog.isShowing()) {
						messageDialog.dismiss();
					}
					// Each page gets a fresh adapter over the downloaded list instead of an update
					// to the old one.
					patientHistoryAdapter = new PatientHistoryAdapter(patientAlarmList);
					patientHistoryListView.setAdapter(patientHistoryAdapter);
					patientHistoryAdapter.notifyDataSetChanged();
					
					// Check rowNumber and totalAlert Number
					lastAlertInList = patientAlarmList.get(patientAlarmList.size() - 1);
					// More rows follow when the last row is below the total. Example: rows 1 to 20
					// of 55 enable Next and fix the page size at 20.
					if ((lastAlertInList.rowNumber) < (lastAlertInList.totalNumberOfAlerts)) {
						if (noOfAlertsToDownload == -1) {
							noOfAlertsToDownload = lastAlertInList.rowNumber;
						}
						next.setClickable(true);
						next.setTextColor(Color.WHITE);
						iNext.setImageResource(R.drawable.button_next_enabled);
						// The listener is replaced on each page and reads the shared fields at
						// click time, so it always sees the latest page.
						next.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (firstAlertInList != null && firstAlertInList.rowNumber > 1) {
									// Predicts the rows left after the next page. Example: first
									// 21, page 20, total 55 gives 55 - (20 + 20) = 15. With
									// maxVisibleAlerts 8, 15 is more than 8, so the footer hides.
									if ((lastAlertInList.totalNumberOfAlerts) - ((firstAlertInList.rowNumber - 1) + noOfAlertsToDownload) > maxVisibleAlerts) {
										// Alerts remaining after hitting NEXT button is more than max visible alerts, no need to shows footer
										buttonFooter.setVisibility(View.GONE);
									} else {
										// Alerts remaining after hitting NEXT button is less than max visible alerts, show footer
										buttonFooter.setVisibility(View.VISIBLE);
									}
								}
								// The next page starts right after this page's last row. Example:
								// last row 20 requests row 21.
								forResumePatientCount = (lastAlertInList.rowNumber + 1 );
								refreshPatientHistory(false, lastAlertInList.rowNumber + 1);
								
							}
						});
					} else {
						next.setClickable(false);
						next.setTextColor(Color.GRAY);
						iNext.setImageResource(R.drawable.button_next_disabled);
					}
					
					// Set after the Next listener is made, but that listener reads the field only
					// when clicked, so it sees this page's first row.
					firstAlertInList = patientAlarmList.get(0);
					if (firstAlertInList.rowNumber > 1) {
						previous.setClickable(true);
						previous.setTextColor(Color.WHITE);
						iPrevious.setImageResource(R.drawable.button_previous_enabled);
						previous.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (firstAlertInList != null) {
									// Example: first row 21 minus page size 20 equals 1, so
									// Previous returns to the first page and the footer hides.
									if (firstAlertInList.rowNumber - noOfAlertsToDownload == 1) {
										buttonFooter.setVisibility(View.GONE);
									} else {
										buttonFooter.setVisibility(View.VISIBLE);
									}
								}
								// Clamped to 1. Example: first row 11 with page size 20 gives -9,
								// which becomes 1.
								int rowNum = firstAlertInList.rowNumber - noOfAlertsToDownload;
								if (rowNum < 1) {
									rowNum = 1;
								}
								forResumePatientCount = (rowNum);
							    refreshPatientHistory(false, rowNum);
								
								
								
							}
						});
					} else {
						previous.setClickable(false);
						previous.setTextColor(Color.GRAY);
						iPrevious.setImageResource(R.drawable.button_previous_disabled);
					}
					// Example: a page of rows 21 to 40 out of 55 reads "21 - 40 of 55 ".
					alertCounter.setText(String.format("%d - %d of %d ", firstAlertInList.rowNumber, lastAlertInList.rowNumber, lastAlertInList.totalNumberOfAlerts));
				} else {
					
					if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert List is empty", "DownloadPatientAlarmsTask", "onPostExecute()");
					// The message appears only for foreground downloads, and only when no earlier
					// list is stored.
					if (!fromThread) {
						if (patientHistoryAlarmList == null || patientHistoryAlarmList.size() <= 0) {
							patientHistoryListView.setAdapter(null);
							// Uses the configured downloadMin value in the label.
							alertCounter.setText(getString(R.string.screen_alert_history_01) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
							if (isViewUnread) {
								showMessageDialog(getString(R.string.screen_alert_history_02) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
							} else {
								showMessageDialog(getString(R.string.screen_alert_history_01) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
							}
						}
					}
					
					// Runs for background downloads, or when the progress dialog exists and its
					// isCancel flag is false.
					if ((fromThread) || (progressDialog != null && !progressDialog.isCancel)) {
						hasWindowFocus();
						// WSClient.isNetworkError is a static flag. Without an error, the
						// application-wide alertList is shown if it has items. Otherwise the list
						// clears.
						if (!WSClient.isNetworkError) {
							if (TorvevikAlertApplication.alertList != null && TorvevikAlertApplication.alertList.size() > 0) {
								try {
									PatientHistoryAdapter patientHistoryAdapter= new PatientHistoryAdapter(TorvevikAlertApplication.alertList);
									patientHistoryListView.setAdapter(patientHistoryAdapter);
								} catch (Exception e) {
								}
							} else {
								// no response from server and no saved alarm list
								patientHistoryListView.setAdapter(null);
								alertCounter.setText(getString(R.string.screen_alert_history_01) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
							}
						} else {
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Network Error when called GetAlertList", "DownloadAlertTask", "onPostExecute()");
						}
					}
				}
			} catch (Exception e) {
				if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while displaying patient alarm list", "DownloadPatientAlarmsTask", "onPostExecute()", e);
			}
		}
		
		
		/**
		 * Three cases: demo unread filters the stored global list, user unread replaces both lists
		 * or nulls them, and all replaces them only on a non-empty result. In the all view an
		 * empty or null download keeps the earlier list, which the check in onPostExecute relies
		 * on.
		 */
		public void updatePatientAlarmList(ArrayList<AlertInfo> patientAlarmsList) {
			try {
				
				if (isViewUnread) {
					if (TorvevikAlertApplication.settings.isDemo) {
						// Demo mode
						if (patientHistoryAlarmListGlobal != null && patientHistoryAlarmListGlobal.size() > 0) {
							// Alarm list already there
							patientHistoryAlarmList = new ArrayList<AlertInfo>();
							// Demo mode ignores the downloaded list and rebuilds the visible list
							// from unread alerts in the global copy.
							for(AlertInfo alert : patientHistoryAlarmListGlobal) {
								if (!alert.isRead()) {
									patientHistoryAlarmList.add(alert);
								}
							}
						}
					} else {
						// User mode, and selected Unread, replace the loaded list with the downloaded one
						if (patientAlarmsList != null && patientAlarmsList.size() > 0) {
							// Both fields now refer to the same list object.
							patientHistoryAlarmList = patientAlarmsList;
							patientHistoryAlarmListGlobal = patientAlarmsList;
						} else {
							patientHistoryAlarmList = null;
							patientHistoryAlarmListGlobal = null;
						}
					}
				} else {
					// Selected All only
					if (patientAlarmsList != null && patientAlarmsList.size() > 0) {
						patientHistoryAlarmList = patientAlarmsList;
						patientHistoryAlarmListGlobal = patientAlarmsList;
					}
				}
				
			} catch (Exception e) {
				if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while processing patient alarm list", "DownloadPatientAlarmsTask", "updatePatientAlarmList()", e);
			}
		}

		@Override
		protected void onCancelled() {
			// Adds nothing beyond the default handling.
			super.onCancelled();
		}

	}

	/**
	 * Dismisses any dialog already showing before building a new one, so at most one message
	 * dialog from here is visible.
	 */
	public void showMessageDialog(String message) {
		try {
			if (messageDialog != null && messageDialog.isShowing()) {
				messageDialog.dismiss();
				messageDialog = null;
			}
			messageDialog = new Dialog(PatientHistoryActivity.this);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog.setContentView(R.layout.dialog_login_message);
			TextView txtMessage = (TextView) messageDialog.findViewById(R.id.txtMessage);
			// A null message is shown as the text "null".
			txtMessage.setText("" + message);
			Button messageOk = (Button) messageDialog.findViewById(R.id.messageOk);
			messageOk.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					messageDialog.dismiss();
					
				}
			});
			
			// Skips showing when the activity is finishing, so no dialog opens over a window that
			// is going away.
			if (!isFinishing()) {
				messageDialog.show();
			}
		} catch (Exception e) {
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying message", "PatientHistoryActivity", "showMessageDialog()", e);
		}
	}
	
	/**
	 * ArrayAdapter over one page of alerts. The view fields are overwritten on every getView call
	 * and describe only the last row built.
	 */
	public class PatientHistoryAdapter extends ArrayAdapter<AlertInfo>{

		private TextView patientName = null, alertStatus = null, date = null, time = null, bedNo = null, lblBed = null, nurse = null, labelStatus = null, labelNurse = null;
		private LinearLayout timeLayout = null;
		private ImageButton menu = null, ibAlertNumber = null;

		public PatientHistoryAdapter(ArrayList<AlertInfo> data) {
			super(PatientHistoryActivity.this, R.layout.patient_history_row, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final AlertInfo alert = getItem(position);
			// A new row is inflated on every call and convertView is not reused.
			View v = LayoutInflater.from(PatientHistoryActivity.this).inflate(R.layout.alert_history_row, null);
			// This tag is what the scroll listener parses to find the top row's number.
			v.setTag(alert.rowNumber);

			patientName = (TextView) v.findViewById(R.id.lblPatientName);
			alertStatus = (TextView) v.findViewById(R.id.lblStatus);
			labelStatus = (TextView) v.findViewById(R.id.labelstatus);
			labelNurse = (TextView) v.findViewById(R.id.labelPrimaryNurse);
			timeLayout = (LinearLayout) v.findViewById(R.id.timeLayout);
			date = (TextView) v.findViewById(R.id.lblDate);
			time = (TextView) v.findViewById(R.id.lblTime);
			bedNo = (TextView) v.findViewById(R.id.lblBedValue);
			lblBed = (TextView) v.findViewById(R.id.lblBed);
			nurse = (TextView) v.findViewById(R.id.lblPrimaryNurse);
			ibAlertNumber = (ImageButton) v.findViewById(R.id.ibAlertLevelNumber);
			if (alert != null && alert.alertLevel == 6) {
				try {
					// Shows the reason text after its first ':'. Example: "A:B" shows "B". Without
					// a ':', indexOf gives -1, so the whole text is shown.
					patientName.setText("" + alert.alarmReason.substring((alert.alarmReason.indexOf(":") + 1)));
				} catch (Exception e) {
				}
				((LinearLayout) v.findViewById(R.id.llbed)).setVisibility(View.GONE);
			} else {
				patientName.setText("" + alert.patient.patientName);
			}
			// The date is taken from characters 0 to 9 and the time from index 11 on, skipping
			// character 10 as a separator. A shorter string throws here, and getView does not
			// catch it.
			String timeAndDate = "" + TorvevikAlertUtils.newDateFormat(alert.time);
			date.setText(timeAndDate.substring(0, 10));
			time.setText(timeAndDate.substring(11));
			bedNo.setText(alert.patient.bedName);
			// For lab-supported rows the red set on the line after the demo check is applied last,
			// so that is the colour that stays.
			if (alert.isLabSupported ) {
				if (TorvevikAlertApplication.settings.isDemo && alert.alertReason.equalsIgnoreCase("WBC High")) {
					timeLayout.setBackgroundColor(Color.GREEN);
				}
				timeLayout.setBackgroundColor(Color.RED);
			} else {
				// Demo mode colours some rows by position. Position 6 also rewrites alertReason on
				// the list item itself.
				if (TorvevikAlertApplication.settings.isDemo && position == 2) {
					timeLayout.setBackgroundColor(Color.GRAY);
				} else if (TorvevikAlertApplication.settings.isDemo && position == 3) {
					timeLayout.setBackgroundColor(Color.BLUE);
				} else if (TorvevikAlertApplication.settings.isDemo && position == 6) {
					timeLayout.setBackgroundColor(Color.parseColor("#90EE90"));
					alert.alertReason = "WBC High";
				} else {
					try {
						// A failure while reading the per-alert colour setting is logged and the
						// row keeps its default colour.
						timeLayout.setBackgroundColor(alert.setting.alertColor);
					} catch (Exception e) {
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exceptin in Alert Settings", "AlertHistoryAdapter", "getView()", e);
					}
				}
			}
			// Unread rows get white text on a black row.
			if (!alert.isRead()) {
				patientName.setTextColor(Color.WHITE);
				alertStatus.setTextColor(Color.WHITE);
				nurse.setTextColor(Color.WHITE);
				labelStatus.setTextColor(Color.WHITE);
				labelNurse.setTextColor(Color.WHITE);
				v.setBackgroundColor(Color.BLACK);
			}
			
			// Escalated rows use gray text when nobody has acknowledged them, and the nurse shows
			// "--".
			if (alert.alertStatus.equals("ALERT ESCALATED") || alert.isEscalatedAlert ||  alert.alertStatus.equals("ACK CANCELED ESCALATED") ) {
				
				if(alert.alertStatus.equals("ALERT ESCALATED") || alert.alertStatus.equals("ACK CANCELED ESCALATED")){
					
					 if(!alert.isAlertAcknowledgedBySomeOne){
						patientName.setTextColor(Color.GRAY);
						alertStatus.setTextColor(Color.GRAY);
						nurse.setTextColor(Color.GRAY);
						labelStatus.setTextColor(Color.GRAY);
						labelNurse.setTextColor(Color.GRAY);
					}
					nurse.setText("--");
				}
				else  if(!alert.isEscalatedAlert && alert.isAlertEscalatedBySystem && !alert.isAlertAcknowledgedBySomeOne && alert.alertStatus.equals("SENT TO MOBILE") ){
					
					patientName.setTextColor(Color.GRAY);
					alertStatus.setTextColor(Color.GRAY);
					nurse.setTextColor(Color.GRAY);
					labelStatus.setTextColor(Color.GRAY);
					labelNurse.setTextColor(Color.GRAY);
					nurse.setText("--");
				}
			}

			// Rows that are not acknowledged get a black background whether read or not.
			if (alert.alertStatus.equals("ALERT ACKNOWLEDGED") || alert.isAlertAcknowledgedBySomeOne) {
				nurse.setText(alert.acknowledgeBy);
			} else {
				
					v.setBackgroundColor(Color.BLACK);
				
			}
			v.setId(position);
			// The first matching branch wins. Acknowledged is tested before escalated, so an alert
			// that is both shows "Acknowledged".
			String status = "";
			if (alert.alertStatus.equalsIgnoreCase("ALERT ACKNOWLEDGED") || alert.isAlertAcknowledgedBySomeOne) {
				status = "Acknowledged";
				nurse.setText(alert.acknowledgeBy);
				// Demo mode replaces the acknowledger with a fixed demo name.
				if (TorvevikAlertApplication.settings.isDemo) {
					nurse.setText("Dana Reed");
				}
			} else if (alert.alertStatus.equalsIgnoreCase("ALERT ESCALATED") || alert.isAlertEscalatedBySystem || alert.alertStatus.equalsIgnoreCase("ACK CANCELED ESCALATED")) {
				status = "Escalated";
				nurse.setText("--");
			} else if (alert.alertStatus.equalsIgnoreCase("RECEIVED AT MOBILE")) {
				status = "Opened";
				// String.valueOf makes a null first name show as "null" instead of throwing.
				nurse.setText(new StringBuilder(String.valueOf(TorvevikAlertApplication.loginUser.userFirstName)).append(" ").append(TorvevikAlertApplication.loginUser.userLastName).toString());
			} else if (alert.alertStatus.equalsIgnoreCase("ALERT ACKNOWLEDGED") || alert.alertStatus.equalsIgnoreCase("ALERT ESCALATED") || alert.alertStatus.equalsIgnoreCase("ACK CANCELED ESCALATED") || alert.alertStatus.equalsIgnoreCase("RECEIVED AT MOBILE")) {
				// covered by the branches above
			} else  {
				status = "New";
				nurse.setText("--");
			}
			alertStatus.setText(status);
			
			// Demo mode colours by alert level
			if (TorvevikAlertApplication.settings.isDemo) {
				// Demo mode overrides the earlier colour for levels 1 to 5. Any other level keeps
				// the colour chosen above.
				switch (alert.alertLevel) {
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
					timeLayout.setBackgroundColor(Color.parseColor("#90EE90"));
					break;
				case 5:
					timeLayout.setBackgroundColor(Color.parseColor("#90EE90"));
					break;
				}
			}
			// Picks the level icon for levels 1 to 6. Other levels leave the layout's default
			// background.
			switch (alert.alertLevel) {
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
			}
			return v;
		}
	}
	
	/**
	 * Dismisses MessageHandler's static dialog and this screen's message dialog, then unregisters
	 * the receiver before finish. Fields are nulled here, so the overridden finish skips the same
	 * steps.
	 */
	public void closeActivity() {
		try {
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
				}
				if (messageDialog != null && messageDialog.isShowing()) {
					messageDialog.dismiss();
					messageDialog = null;
				}
				if (!TorvevikAlertApplication.settings.isDemo && wifiReceiver !=null) {
					unregisterReceiver(wifiReceiver);
					wifiReceiver = null;
				}
				finish();
			
		} catch (Exception e) {
			if (TorvevikAlertApplication.torvevikLogger != null)
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while closing patient history screen", "PatientHistoryActivity", "closeActivity()", e);
		}
		
	}
	
	@Override
	public void finish() {
		try {
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
				}
				if (messageDialog != null && messageDialog.isShowing()) {
					messageDialog.dismiss();
					messageDialog = null;
				}
				if (!TorvevikAlertApplication.settings.isDemo && wifiReceiver != null) {
					unregisterReceiver(wifiReceiver);
					wifiReceiver = null;
				}
			
		} catch (Exception e) {
			if (TorvevikAlertApplication.torvevikLogger != null)
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while closing patient history screen", "PatientHistoryActivity", "finish()", e);
		}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// When finish was called the receiver is already unregistered there.
			if (!TorvevikAlertApplication.settings.isDemo && wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		} catch (Exception e) {
			if (TorvevikAlertApplication.torvevikLogger != null)
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while destroying patient history screen", "PatientHistoryActivity", "onDestroy()", e);
		}
		super.onDestroy();
	}
	
	public class WifiReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("WiFi status changed", "PatientHistoryActivity", "onReceive()");
				if (intent.getAction().equals("com.torvevik.alert.WiFiON")) {
					wifiStatus.setImageResource(R.drawable.green_dot);
				} else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF")) {
					wifiStatus.setImageResource(R.drawable.red_dot);
				}
			} catch (Exception e) {
				if (TorvevikAlertApplication.torvevikLogger != null)
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in WiFi broadcast receiver", "PatientHistoryActivity:WifiReceiver", "onReceive()", e);
			}
		}

	}

}
