/*
 * Shows one alert's details and lets the user acknowledge it, open its ECG waveform or escalate
 * it. onCreate builds the screen, registers a Wi-Fi status receiver and checks that the push
 * service is running. It then takes the alert either from the server, when the detail was opened
 * from the alert popup, or from AlertHistoryActivity.selectedAlert, when it was opened from the
 * list. The static field alert then drives the patient, bed, receiver, reason, time and vital rows
 * and the two action buttons. The acknowledge/waveform click handler picks its action from the
 * button's current text, so the labels set in onCreate and onResume act as state. Status changes
 * go to the server on background threads, and finish resends the status if the server has not
 * confirmed it.
 */
package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.ForwardInfo;
import com.torvevik.alert.entity.PatientInfo;
import com.torvevik.alert.entity.VitalInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Relies on the inherited progressDialog, messageHandler and closeActivity, and leaves the
 * progress dialog id to the parent's onCreateDialog.
 */
public class AlertDetailActivity extends MainActivity {

	/**
	 * Holds the alert on screen. Because it is static, one value is shared across instances and
	 * outlives this activity. initParams clears it, both load paths set it, and finish copies it
	 * back into AlertHistoryActivity.selectedAlert.
	 */
	public static AlertInfo alert = null;
	/**
	 * Receives a copy of the alert's patient fields (bed, ids, names, stream URLs, unit) in both
	 * load paths.
	 */
	private PatientInfo patientInfo = new PatientInfo();
	private int index = 10;
	/**
	 * Non-null only while registered. onPause and finish unregister it and set it to null, and
	 * onResume registers again only when it is null. This avoids registering twice and avoids
	 * unregistering a receiver that is not registered, which Android rejects with an exception.
	 */
	private IncomingReceiver wifiReceiver = null;

	/**
	 * Status dot that IncomingReceiver switches between green and red; initUI starts it green.
	 */
	public ImageView imgStatus = null;
	IntentFilter filter = null;
	/**
	 * Built by onCreateDialog for the dialog.alert id; finish dismisses it if it is still showing.
	 */
	private AlertDialog alertDialog = null;
	private Button btnEscalate = null;
	/**
	 * Its text is read by the click handler set in onCreate, so changing a label here or in
	 * onResume changes what a click does.
	 */
	private Button btnAckWaveform = null;
	private ImageButton back = null;

	/**
	 * Error dialog created by showMessageDialog. Any earlier instance is dismissed before a new
	 * one is made, and finish dismisses it too.
	 */
	private Dialog networkDialog = null;

	private LinearLayout vitalLayout = null;

	private LinearLayout vitalSignsTitleLayout = null;

	private ListView vitalList = null;
	/**
	 * Scratch references to the label and value views of the row most recently inflated by
	 * addVitalSigns; each row keeps its own views once added.
	 */
	private TextView leftVitalTitle = null;

	private TextView leftVitalDetails = null;
	private ScrollView vitalScrollView = null;

	/**
	 * Must run first, because initParams, addVitalSigns and the click setup use the views looked
	 * up here. requestWindowFeature has to come before setContentView, since Android refuses
	 * window features once content is set. On failure only a Logcat line is written, and later
	 * steps then meet null views.
	 */
	public void initUI() {

		try {

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_alert_detail);
			imgStatus = (ImageView) findViewById(R.id.imgStatus);
			imgStatus.setImageResource(R.drawable.green_dot);
			back = (ImageButton) findViewById(R.id.ibMenu);
			btnAckWaveform = (Button) findViewById(R.id.btnAckWaveform);
			btnEscalate = (Button) findViewById(R.id.btnEscalate);
			vitalLayout = (LinearLayout) findViewById(R.id.VitalSigns);
			vitalSignsTitleLayout = (LinearLayout) findViewById(R.id.llVitalLabel);
			vitalList = (ListView) findViewById(R.id.lvVitalSigns);
			vitalScrollView = (ScrollView) findViewById(R.id.svVitals);

			// The shared logger may not exist yet, so each use in this method checks it first.
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Alert Details started", "AlertDetailActivity",
						"onCreate()");
			}

		} catch (Exception e) {
			Log.e("Error", "Error while showing alarm details screen");
		}

	}

	/**
	 * Resets the screen before an alert is loaded and fills the user name from the logged-in user.
	 * It needs initUI to have run, because it touches views found there.
	 */
	public void initParams() {

		try {

			// Clears the shared alert so nothing from a previous visit is shown. In the popup path
			// it stays null until the server answers.
			alert = null;
			AlertHistoryActivity.refreshScreen = false;
			((TextView) findViewById(R.id.lblUserName))
					.setText(TorvevikAlertApplication.loginUser.getUserFullName());

			// Starting visibility: the vitals title and scroll area are shown, and escalation is
			// hidden until later rules decide.
			vitalSignsTitleLayout.setVisibility(View.VISIBLE);
			btnEscalate.setVisibility(View.GONE);
			vitalScrollView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e("Error",
					"Error occured while displaying vitals AlertDetailsActivity:initParams()");

		}
	}

	/**
	 * Fills the four fixed readings (blood pressure, heart rate, SpO2R, SpO2) from the static
	 * alert. The "" + concatenation prints a null name or value as the text "null". Any exception,
	 * for example a null alert or patient, is swallowed, so the fields keep their earlier text.
	 */
	public void displayAllVitals() {
		try {
			((TextView) findViewById(R.id.txtBloodPressureLabel))
					.setText(""
							+ AlertDetailActivity.alert.patient.bloodPressureInfo.name);

			((TextView) findViewById(R.id.txtBloodPressureValue))
					.setText(""
							+ AlertDetailActivity.alert.patient.bloodPressureInfo.value);

			((TextView) findViewById(R.id.txtHeartRateLabel))
					.setText(""
							+ AlertDetailActivity.alert.patient.heartRateInfo.name);

			((TextView) findViewById(R.id.txtHeartRateValue))
					.setText(""
							+ AlertDetailActivity.alert.patient.heartRateInfo.value);

			((TextView) findViewById(R.id.txtSPO2RLabel))
					.setText(""
							+ AlertDetailActivity.alert.patient.spo2rInfo.name);

			((TextView) findViewById(R.id.txtSOPO2RValue)).setText(""
					+ AlertDetailActivity.alert.patient.spo2rInfo.value);

			((TextView) findViewById(R.id.txtSPO2Label)).setText(""
					+ AlertDetailActivity.alert.patient.spo2Info.name);

			((TextView) findViewById(R.id.txtSPO2Value)).setText(""
					+ AlertDetailActivity.alert.patient.spo2Info.value);

			// In demo mode the reading times come from fixed string resources instead of the
			// alert's own time fields.
			if (TorvevikAlertApplication.settings.isDemo) {
				((TextView) findViewById(R.id.txtBloodPressureTime)).setText(""
						+ getResources().getString(
								R.string.demo_bloodpressure_time));
				((TextView) findViewById(R.id.txtHeartRateTime)).setText(""
						+ getResources().getString(R.string.demo_heartbeat_time));
				((TextView) findViewById(R.id.txtSPO2RTime)).setText(""
						+ getResources().getString(R.string.demo_spo2r_time));

				((TextView) findViewById(R.id.txtSPO2Time)).setText(""
						+ getResources().getString(R.string.demo_spo2_time));
			} else {
				((TextView) findViewById(R.id.txtBloodPressureTime))
						.setText(""
								+ AlertDetailActivity.alert.patient.bloodPressureInfo.time);
				((TextView) findViewById(R.id.txtHeartRateTime))
						.setText(""
								+ AlertDetailActivity.alert.patient.heartRateInfo.time);

				((TextView) findViewById(R.id.txtSPO2RTime))
						.setText(""
								+ AlertDetailActivity.alert.patient.spo2rInfo.time);

				((TextView) findViewById(R.id.txtSPO2Time))
						.setText(""
								+ AlertDetailActivity.alert.patient.spo2Info.time);
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Outside demo mode it marks the push service online and, if its receiver thread is not
	 * running, starts the service and binds to it. Binding goes through the application context
	 * with the application's shared connection, so the binding is not tied to this activity's
	 * lifetime.
	 */
	public void checkPushService() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
				if (TorvevikAlertApplication.iTorvevikPushClientService != null) {
					TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
				}
				// When the receiver thread is already running, no start or bind happens; only the
				// online status is set above.
				if (!TorvevikAlertUtils.isReceiverThreadStarted()) {
					Intent pushServiceIntent = new Intent(
							getApplicationContext(),
							TorvevikPushClientService.class);
					if (this.startService(pushServiceIntent) == null) {
						this.startService(pushServiceIntent);
					}
					try {
						// Sets the online status again after the start, because the service
						// interface may have just become available through the connection.
						if (TorvevikAlertApplication.iTorvevikPushClientService != null) {
							TorvevikAlertApplication.iTorvevikPushClientService
									.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
						}
					} catch (Exception e) {
					}
					getApplicationContext()
							.bindService(
									pushServiceIntent,
									TorvevikAlertApplication.pushClientServiceConnection,
									BIND_AUTO_CREATE);
				}
				// This log call has no null check, so a missing logger ends in the general catch
				// below.
				TorvevikAlertApplication.torvevikLogger
						.writeInfoLog(
								"Push Receiver has started to receive notifications",
								"AlertDetailsActivity", "checkPushService()");
			}
		} catch (RemoteException remoteException) {
			// setStatus on the remote service interface can throw RemoteException across the
			// process boundary, and this is logged separately from other failures.
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Remote exception checking push service",
						"AlertDetailsActivity", "checkPushService()",
						remoteException);
			}
		} catch (Exception exception) {
			Log.d("Notification",
					"Error while checking Push Service AlertDetailsActivity:checkPushService()");
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured in checking push service",
						"AlertDetailsActivity", "checkPushService()", exception);
			}
		}
	}

	/**
	 * Listens for the app's own Wi-Fi on/off actions. The permission argument accepts only
	 * broadcasts from senders that hold OWN_BROADCAST_PERMISSION. In demo mode nothing is
	 * registered and wifiReceiver stays null.
	 */
	public void registerWifiBroadcastReceiver() {

		try {

			if (!TorvevikAlertApplication.settings.isDemo) {
				// A local filter is built here; registration keeps its own reference to it.
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.torvevik.alert.WiFiON");
				filter.addAction("com.torvevik.alert.WiFiOFF");

				wifiReceiver = new IncomingReceiver();
				registerReceiver(wifiReceiver, filter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Order matters: views first, then resets, receiver and push service, then the alert load,
	 * then click listeners, and last the rebuild of the vital rows. Any exception in these steps
	 * is logged by the outer catch, and the remaining steps are skipped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			initUI();
			initParams();
			registerWifiBroadcastReceiver();
			checkPushService();

			// The server fetch is used only when the setting asks for it and the popup's view
			// button was pressed; every other case takes the list path in the else branch.
			if (TorvevikAlertApplication.settings.showAlertDetailOnNewAlert
					&& PopupActivity.isViewPressed) {

				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Alarm Popup is viewed, calling GetAlertDetails",
						"AlertDetailActivity", "onCreate()");

				// Fetches the full alert off the UI thread. onPreExecute and onPostExecute run on
				// the UI thread, so all view changes stay there.
				new AsyncTask<Void, Void, AlertInfo>() {

					@Override
					protected void onPreExecute() {
						// progressDialog must be non-null after showDialog(dialog.progressDialog), because its
						// message is set right after.
						showDialog(TorvevikConstants.dialog.progressDialog);
						progressDialog
								.setMessage("Loading alert Detail...");
						super.onPreExecute();
					}

					@Override
					protected AlertInfo doInBackground(Void... params) {
						// The WS client receives the progress dialog and message handler so it can
						// report progress and errors itself. A null result is handled as "no
						// detail received" further down.
						return new WSClient(AlertDetailActivity.this)
								.doGetAlertDetail(progressDialog,
										messageHandler, null);
					}

					@Override
					protected void onPostExecute(AlertInfo detailAlert) {

						// The dialog is dismissed only if it is showing, because it may already
						// have been closed, for example by finish.
						if (progressDialog != null && progressDialog.isShowing()) {
							dismissDialog(TorvevikConstants.dialog.progressDialog);
						}

						// Session expiry is detected by comparing the application's last message
						// text, ignoring case. In this branch isViewPressed is left set and no
						// details are shown.
						if (PopupActivity.isViewPressed
								&& TorvevikAlertApplication.message
										.equalsIgnoreCase("User Session has Expired")) {
							TorvevikAlertApplication.torvevikLogger
									.writeInfoLog(
											"User session expired, Logging out application",
											"AlertDetailActivity",
											"onPostExecute()");

							if (AlertHistoryActivity.isLogout) {
								// The Handler is created on the UI thread in onPostExecute, so the
								// logout runs there after a 2000 ms delay.
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// When the logout task completes, its onPostExecute
										// dismisses any remaining progress dialog and then closes
										// this screen.
										new LogoutTask(
												AlertDetailActivity.this, true) {
											@Override
											protected void onPostExecute(
													Boolean result) {
												super.onPostExecute(result);

												if (AlertDetailActivity.this.progressDialog != null
														&& AlertDetailActivity.this.progressDialog
																.isShowing()) {
													AlertDetailActivity.this.progressDialog.dismiss();
												}

												AlertDetailActivity.this.closeActivity();

											}
										}.execute(new Void[] { null, null });
									}
								}, 2000);
							}
						} else {

							// The popup flag is consumed here, so a later opening takes the list
							// path unless the flag is set again elsewhere.
							PopupActivity.isViewPressed = false;

							// The demo alert with id 111 is swapped for the alert selected in the
							// list, and fixed demo readings are written into it.
							if (TorvevikAlertApplication.settings.isDemo
									&& detailAlert != null
									&& detailAlert.alertId == 111) {

								detailAlert = AlertHistoryActivity.selectedAlert;
								detailAlert.patient.bloodPressureInfo.name = "NBP-S/NBP-D";
								detailAlert.patient.bloodPressureInfo.value = "95/56";
								detailAlert.patient.bloodPressureInfo.time = "";
								detailAlert.patient.heartRateInfo.name = "HR";
								detailAlert.patient.heartRateInfo.value = "177";
								detailAlert.patient.heartRateInfo.time = "";
								detailAlert.patient.spo2rInfo.name = "SPO2R";
								detailAlert.patient.spo2rInfo.value = "90";
								detailAlert.patient.spo2rInfo.time = "";

								detailAlert.patient.spo2Info.name = "SPO2";
								detailAlert.patient.spo2Info.value = "92";
								detailAlert.patient.spo2Info.time = "";

								if (detailAlert.vitalList != null) {

									// Each entry is NAME=VALUE. The split uses an escaped "\\|"
									// because String.split takes a regular expression; for example
									// "HR=72|ST-I=0" gives {"HR=72", "ST-I=0"}.
									String demoVitalText = "HR=72|ST-I=0|ST-II=0.6|ST-III=0.1|ST-V=-0.4|ST-V1=-0.4|ST-V5=-0.3|ST-AVR=-0.3|ST-AVF=0.3|ST-AVL=-0.1";

									String[] allVitalsText = demoVitalText
											.split("\\|");

									// The list is cleared so that the single demo VitalInfo built
									// from the split entries is the only one, and addVitalSigns
									// then renders just these entries.
									detailAlert.vitalList.clear();
									detailAlert.vitalList
											.add(new VitalInfo(allVitalsText));
								}

								// A receiver string of only "," is replaced with the user's first
								// and last names joined by a comma.
								if (detailAlert.primaryReceivers
										.equalsIgnoreCase(",")) {
									detailAlert.primaryReceivers = TorvevikAlertApplication.loginUser.userFirstName
											+ ","
											+ TorvevikAlertApplication.loginUser.userLastName;
								}

								if (AlertDetailActivity.alert.forwardInfo == null
										|| AlertDetailActivity.alert.forwardInfo.alertGenerationDate
												.equals("")
										|| AlertDetailActivity.alert.forwardInfo.alertGenerationDate
												.equals("anyType{}")) {
									Calendar.getInstance();
									// The pattern gives month/day/year then 24-hour time. The
									// current device time is stored both as the alert time and as
									// the generation date of a new ForwardInfo, so the time row
									// has a value.
									SimpleDateFormat ft = new SimpleDateFormat(
											"MM/dd/yyyy HH:mm:ss");
									detailAlert.time = ""
											+ ft.format(Calendar.getInstance()
													.getTime());
									ForwardInfo forwardInfo = new ForwardInfo();
									forwardInfo.alertGenerationDate = detailAlert.time;
									detailAlert.forwardInfo = forwardInfo;
								}

							}

							// A null detail skips all rendering and goes to the error or expiry
							// handling in the else branch.
							if (detailAlert != null) {
								try {

									alert = detailAlert;

									// An unread alert is reported as "RECEIVED AT MOBILE" unless
									// the monitor silenced or cancelled it. The local status is
									// changed here once the worker thread has been started.
									if (!alert.isRead()
											&& !alert.alertStatus
													.equalsIgnoreCase("MONITOR SILENCED")
											&& !alert.alertStatus
													.equalsIgnoreCase("MONITOR CANCELLED")) {
										// The thread only starts the task; the server call runs
										// inside the task's doInBackground.
										Thread updateStatusThread = new Thread(
												"Update Alert Status") {
											@Override
											public void run() {
												TorvevikAlertApplication.torvevikLogger
														.writeDebugLog(
																"Updating Alert Status as Read",
																"AlertDetailActivity",
																"run()");
												new AlertStatusUpdateTask(
														"RECEIVED AT MOBILE",
														alert.alertId)
														.execute();
											}
										};
										updateStatusThread.start();
										// The local status changes at once, without waiting for
										// the server. Whether the server accepted it is tracked
										// separately in isStatusUpdatedToServer.
										alert.alertStatus = "RECEIVED AT MOBILE";
									}

									// Copies the patient fields into this screen's own
									// PatientInfo.
									patientInfo.bedName = alert.patient.bedName;
									patientInfo.bedNo = alert.patient.bedNo;
									patientInfo.patientId = alert.patient.patientId;
									patientInfo.patientName = alert.patient.patientName;
									patientInfo.streamStartUrl = alert.patient.streamStartUrl;
									patientInfo.streamStopUrl = alert.patient.streamStopUrl;
									patientInfo.unitId = alert.patient.unitId;
									patientInfo.unitName = alert.patient.unitName;

									// Builds the vital rows before the labels. It also refreshes
									// the four fixed readings through displayAllVitals.
									addVitalSigns(alert);

									// A patient name counts as present only if it is neither empty
									// nor the literal anyType{}. For level 6 the row's label
									// switches to a second string and its value is taken from the
									// reason from the colon on; for example, a reason "A:B" gives
									// ":B".
									if (!alert.patient.patientName
											.equals("")
											&& !alert.patient.patientName
													.equals("anyType{}")) {

										if (PopupActivity.alertLevel == 6
												|| alert.alertLevel == 6) {

											((TextView) findViewById(R.id.lblPatientName))
													.setText(""
															+ getResources()
																	.getString(
																			R.string.screen_alert_detail_lblPatientName_2));

											if (alert.alertReason
													.equalsIgnoreCase("")
													|| alert.alertReason
															.equalsIgnoreCase("anyType{}")) {
												((LinearLayout) findViewById(R.id.llPatientName))
														.setVisibility(View.GONE);

											} else {
												((TextView) findViewById(R.id.lblPatientNameDetail))
														.setText(""
																+ alert.alertReason
																		.substring(alert.alertReason
																				.indexOf(":")));
											}

										} else {
											((TextView) findViewById(R.id.lblPatientNameDetail))
													.setText(" "
															+ alert.patient.patientName);
										}

									} else if (PopupActivity.alertLevel == 6
											|| alert.alertLevel == 6) {

										((TextView) findViewById(R.id.lblPatientName))
												.setText(""
														+ getResources()
																.getString(
																		R.string.screen_alert_detail_lblPatientName_2));

										if (alert.alertReason
												.equalsIgnoreCase("")
												|| alert.alertReason
														.equalsIgnoreCase("anyType{}")) {

											((LinearLayout) findViewById(R.id.llPatientName))
													.setVisibility(View.GONE);

										} else {
											((TextView) findViewById(R.id.lblPatientNameDetail))
													.setText(""
															+ alert.alertReason
																	.substring(alert.alertReason
																			.indexOf(":")));
										}
									} else {
										((LinearLayout) findViewById(R.id.llPatientName))
												.setVisibility(View.GONE);
									}

									// An empty or anyType{} bed name hides the whole bed row.
									// Otherwise the bed name and its label both get the detail
									// text style.
									if (alert.patient.bedName.equals("")
											|| alert.patient.bedName
													.equals("anyType{}")) {
										((LinearLayout) findViewById(R.id.llBedNumber))
												.setVisibility(View.GONE);
									} else {
										((TextView) findViewById(R.id.lblBedNoDetail))
												.setText(" "
														+ alert.patient.bedName);
										((TextView) findViewById(R.id.lblBedNoDetail))
												.setTextAppearance(
														AlertDetailActivity.this,
														R.style.style_detail_text);

										((TextView) findViewById(R.id.lblBedNo))
												.setTextAppearance(
														AlertDetailActivity.this,
														R.style.style_detail_text);

									}

									// Receivers are shown only for DISCUSSION alerts that have
									// receivers and whose patient name is not anyType{}.
									// Semicolons become spaces, so "a;b" displays as " a b".
									if (!alert.primaryReceivers.equals("")
											&& !alert.patient.patientName
													.equals("anyType{}")
											&& alert.alertType
													.equalsIgnoreCase("DISCUSSION")) {

										if (alert.primaryReceivers.trim()
												.indexOf(";") > -1) {
											((TextView) findViewById(R.id.lblprimaryReceiverDetail))
													.setText(" "
															+ alert.primaryReceivers
																	.replace(
																			';',
																			' '));
										} else {
											((TextView) findViewById(R.id.lblprimaryReceiverDetail))
													.setText(" "
															+ alert.primaryReceivers);
										}

									} else {
										((LinearLayout) findViewById(R.id.llPrimaryReceiver))
												.setVisibility(View.GONE);
									}

									// For level 6 only the part before the first colon is shown;
									// for example, "A:B" shows "A". Without a colon, substring(0,
									// -1) throws, and the catch below logs it.
									if (alert.alertReason.equals("")
											|| alert.alertReason
													.equals("anyType{}")) {
										((LinearLayout) findViewById(R.id.llReason))
												.setVisibility(View.GONE);
									} else {

										if (PopupActivity.alertLevel == 6
												|| alert.alertLevel == 6) {

											((TextView) findViewById(R.id.lblReasonDetial))
													.setText(""
															+ alert.alertReason
																	.substring(
																			0,
																			alert.alertReason
																					.indexOf(":")));
										} else {
											((TextView) findViewById(R.id.lblReasonDetial))
													.setText(" "
															+ alert.alertReason);
										}

									}

									// This path prefers the forward generation date and falls back
									// to the alert time. If both are missing, the time row is
									// hidden.
									if (alert.forwardInfo == null
											|| alert.forwardInfo.alertGenerationDate
													.equals("")
											|| alert.forwardInfo.alertGenerationDate
													.equals("anyType{}")) {

										if (alert.time == null
												|| alert.time.equalsIgnoreCase("")) {

											((LinearLayout) findViewById(R.id.llAlertTime))
													.setVisibility(View.GONE);

										} else {
											String timeAndDate = ""
													+ TorvevikAlertUtils
															.newDateFormat(alert.time);
											((TextView) findViewById(R.id.lblAlertTimeDetail))
													.setText(" " + timeAndDate);
										}
									} else {
										String timeAndDate = ""
												+ TorvevikAlertUtils
														.newDateFormat(alert.forwardInfo.alertGenerationDate);
										((TextView) findViewById(R.id.lblAlertTimeDetail))
												.setText(" " + timeAndDate);
									}

								} catch (Exception e) {
									// A failure in any label step skips the remaining label steps
									// in this block, but the button rules below still run.
									TorvevikAlertApplication.torvevikLogger
											.writeErrorLog(
													"Error in showing alert details",
													"AlertDetailActivity",
													"onCreate()", e);
								}

								// Button rules depend on whether the alert has ECG files, whether
								// it still needs acknowledging, and whether the monitor silenced
								// or cancelled it.
								if (alert.ecgFileCount != 0) {

									// In demo mode only a Nurse Call or an alert that no longer
									// needs acknowledging relabels the button; other cases keep
									// the layout's text.
									if (TorvevikAlertApplication.settings.isDemo) {

										if (alert.alertReason
												.equalsIgnoreCase("Nurse Call")) {

											if (alert.istoBeAcknowledge()) {
												btnAckWaveform.setText("Acknowledge");
											}

										} else if (!alert
												.istoBeAcknowledge()) {
											btnAckWaveform.setText("Waveform");
										}

									} else {

										// With ECG files and still needing acknowledgement, the
										// label comes from a string resource. That text is neither
										// "Waveform" nor "Acknowledge", so a click takes the
										// handler's acknowledge-then-waveform branch.
										if (alert.istoBeAcknowledge()
												&& !alert.alertStatus
														.equalsIgnoreCase("MONITOR SILENCED")
												&& !alert.alertStatus
														.equalsIgnoreCase("MONITOR CANCELLED")) {
											btnAckWaveform
													.setText(""
															+ getResources()
																	.getString(
																			R.string.screen_alert_detail_btnViewWaveForm));
										} else {
											btnAckWaveform.setText("Waveform");
										}

									}

								} else if (alert.istoBeAcknowledge()
										&& !alert.alertStatus
												.equalsIgnoreCase("MONITOR SILENCED")
										&& !alert.alertStatus
												.equalsIgnoreCase("MONITOR CANCELLED")) {
									// Without ECG files, an alert that can still be acknowledged
									// gets a plain "Acknowledge" button; otherwise the button is
									// removed from the layout.
									btnAckWaveform.setText("Acknowledge");
								} else {
									btnAckWaveform.setVisibility(View.GONE);
								}

								if (!alert.isAlertAcknowledgedBySomeOne
										|| TorvevikAlertApplication.settings.isPhysicianEscalationEnabled) {
									btnEscalate.setVisibility(View.VISIBLE);

								} else if (!alert
										.alertType
										.equalsIgnoreCase("DISCUSSION")) {
									btnEscalate.setVisibility(View.VISIBLE);

								}

								if (alert.isAlertAcknowledgedBySomeOne || !alert.isLiveStream || !alert.alertType
										.equalsIgnoreCase("DISCUSSION")) {
									btnEscalate.setVisibility(View.GONE);
								}

								// Manual escalation is offered only when it is supported and
								// possible, and the alert is neither acknowledged, escalated by a
								// user or the system, silenced nor cancelled, and never to the
								// settings-menu profile. Either branch sets the visibility.
								if (TorvevikAlertApplication.settings.isManualEscalationSupported
										&& alert.isEscalationPossible
										&& !alert.isAlertAcknowledgedBySomeOne
										&& !alert.alertStatus
												.equalsIgnoreCase("ALERT ACKNOWLEDGED")
										&& !alert.alertStatus
												.equalsIgnoreCase("ALERT ESCALATED")
										&& !alert.isAlertEscalatedBySystem
										&& !alert.alertStatus
												.equalsIgnoreCase("MONITOR SILENCED")
										&& !alert.alertStatus
												.equalsIgnoreCase("MONITOR CANCELLED")
										&& !TorvevikAlertApplication.settings.menuSettings.showSetting) {

									btnEscalate.setVisibility(View.VISIBLE);
								} else {
									btnEscalate.setVisibility(View.GONE);
								}

								// For level 6 the reason "A:B" is split at its first colon: "A"
								// becomes the reason and "B" the patient-name value. This
								// overwrites the ":B" set earlier, and the bed row is hidden.
								if (alert != null
										&& (PopupActivity.alertLevel == 6 || alert.alertLevel == 6)) {

									alert.alertReason.split(":");
									Log.d("level6", "Alarm Reason="
											+ alert.alertReason);

									((TextView) findViewById(R.id.lblPatientName))
											.setText(""
													+ getResources()
															.getString(
																	R.string.screen_alert_detail_lblPatientName_2));

									((LinearLayout) findViewById(R.id.llBedNumber))
											.setVisibility(View.GONE);

									((TextView) findViewById(R.id.lblReasonDetial))
											.setText(""
													+ alert.alertReason
															.substring(
																	0,
																	alert.alertReason.indexOf(":")));

									((TextView) findViewById(R.id.lblPatientNameDetail))
											.setText(""
													+ alert.alertReason
															.substring(alert.alertReason
																	.indexOf(":") + 1));

									// The acknowledge label is offered to level 6 alerts until
									// their status is ALERT ACKNOWLEDGED; after that the button is
									// hidden.
									if (!alert.alertStatus
											.equalsIgnoreCase("ALERT ACKNOWLEDGED")) {
										btnAckWaveform.setText(""
												+ getResources()
														.getString(
																R.string.screen_alert_detail_btnAck));
									} else {
										btnAckWaveform.setVisibility(View.GONE);
									}

								}

							} else {
								// An empty session id together with the logout flag only logs,
								// because the logout flow handles the screen. Any other failure
								// shows app_error_002, and that dialog's OK button finishes the
								// activity.
								if (TorvevikAlertApplication.loginUser.sessionId
										.equalsIgnoreCase("")
										&& AlertHistoryActivity.isLogout) {

									TorvevikAlertApplication.torvevikLogger
											.writeInfoLog(
													"Alert details are not received User Session expired",
													"AlertDetailActivity",
													"onPostExecute()");
								} else {
									showMessageDialog(""
											+ getResources().getString(
													R.string.app_error_002));
								}
							}
						}
					}

				}.execute();

			} else {

				// List path: the detail is built synchronously from the alert chosen in the alert
				// history.
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Alarm from list is viewed", "AlertDetailActivity",
						"onCreate()");
				try {
					// This is the same object as the selection, not a copy, so the demo values and
					// reason rewrites below are visible through AlertHistoryActivity.selectedAlert
					// as well.
					alert = AlertHistoryActivity.selectedAlert;

					patientInfo.bedName = alert.patient.bedName;
					patientInfo.bedNo = alert.patient.bedNo;
					patientInfo.patientId = alert.patient.patientId;
					patientInfo.patientName = alert.patient.patientName;
					patientInfo.streamStartUrl = alert.patient.streamStartUrl;
					patientInfo.streamStopUrl = alert.patient.streamStopUrl;
					patientInfo.unitId = alert.patient.unitId;
					patientInfo.unitName = alert.patient.unitName;

					// Demo mode overwrites the four fixed readings with constant values and empty
					// times before they are displayed.
					if (TorvevikAlertApplication.settings.isDemo) {

						alert.patient.bloodPressureInfo.name = "NBP-S/NBP-D";
						alert.patient.bloodPressureInfo.value = "96/56";
						alert.patient.bloodPressureInfo.time = "";
						alert.patient.heartRateInfo.name = "HR";
						alert.patient.heartRateInfo.value = "177";
						alert.patient.heartRateInfo.time = "";
						alert.patient.spo2rInfo.name = "SPO2R";
						alert.patient.spo2rInfo.value = "90";
						alert.patient.spo2rInfo.time = "";

						alert.patient.spo2Info.name = "SPO2";
						alert.patient.spo2Info.value = "92";
						alert.patient.spo2Info.time = "";

					}

					// Same name rules as the popup path, except that only the alert's own level is
					// checked here, not PopupActivity.alertLevel.
					if (alert.patient.patientName.equals("")
							|| alert.patient.patientName.equals("anyType{}")) {
						if (alert.alertLevel == 6) {

							((TextView) findViewById(R.id.lblPatientName))
									.setText(""
											+ getResources()
													.getString(
															R.string.screen_alert_detail_lblPatientName_2));

							if (alert.alertReason.equalsIgnoreCase("")
									|| alert.alertReason
											.equalsIgnoreCase("anyType{}")) {
								((LinearLayout) findViewById(R.id.llPatientName))
										.setVisibility(View.GONE);
							} else {
								((TextView) findViewById(R.id.lblPatientNameDetail))
										.setText(""
												+ alert.alertReason
														.substring(alert.alertReason
																.indexOf(":")));
							}
						} else {

							((LinearLayout) findViewById(R.id.llPatientName))
									.setVisibility(View.GONE);

						}
					} else {
						if (alert.alertLevel == 6) {

							((TextView) findViewById(R.id.lblPatientName))
									.setText(""
											+ getResources()
													.getString(
															R.string.screen_alert_detail_lblPatientName_2));

							if (alert.alertReason.equalsIgnoreCase("")
									|| alert.alertReason
											.equalsIgnoreCase("anyType{}")) {

								((LinearLayout) findViewById(R.id.llPatientName))
										.setVisibility(View.GONE);
							} else {
								((TextView) findViewById(R.id.lblPatientNameDetail))
										.setText(""
												+ alert.alertReason
														.substring(alert.alertReason
																.indexOf(":")));
							}
						} else {
							((TextView) findViewById(R.id.lblPatientNameDetail))
									.setText(""
											+ alert.patient.patientName);
						}
					}

					// The receiver row is hidden unless the alert is a DISCUSSION with receivers
					// and a patient name other than anyType{}. Semicolons are shown as spaces.
					if (alert.primaryReceivers.equals("")
							|| alert.patient.patientName.equals("anyType{}")
							|| !alert
									.alertType
									.equalsIgnoreCase("DISCUSSION")) {

						((LinearLayout) findViewById(R.id.llPrimaryReceiver))
								.setVisibility(View.GONE);
					} else {

						if (alert.primaryReceivers.trim().indexOf(";") > -1) {

							((TextView) findViewById(R.id.lblprimaryReceiverDetail))
									.setText(" "
											+ alert.primaryReceivers.replace(
													';', ' '));
						} else {
							((TextView) findViewById(R.id.lblprimaryReceiverDetail))
									.setText(" "
											+ alert.primaryReceivers);
						}

					}

					if (alert.patient.bedName.equals("")
							|| alert.patient.bedName.equals("anyType{}")) {
						((LinearLayout) findViewById(R.id.llBedNumber))
								.setVisibility(View.GONE);
					} else {
						((TextView) findViewById(R.id.lblBedNoDetail))
								.setText(" " + alert.patient.bedName);
						((TextView) findViewById(R.id.lblBedNoDetail))
								.setTextAppearance(AlertDetailActivity.this,
										R.style.style_detail_text);
						((TextView) findViewById(R.id.lblBedNo))
								.setTextAppearance(AlertDetailActivity.this,
										R.style.style_detail_text);
					}

					// Unlike the popup path, the alert time is preferred here and the forward
					// generation date is the fallback. This line reads forwardInfo only when the
					// alert time is empty or anyType{}.
					if (alert.time.equals("")
							|| alert.time.equals("anyType{}")) {

						if (alert.forwardInfo.alertGenerationDate.equals("")
								|| alert.forwardInfo.alertGenerationDate
										.equals("anyType{}")) {

							((LinearLayout) findViewById(R.id.llAlertTime))
									.setVisibility(View.GONE);

						} else {
							String timeAndDate = ""
									+ TorvevikAlertUtils
											.newDateFormat(alert.forwardInfo.alertGenerationDate);
							((TextView) findViewById(R.id.lblAlertTimeDetail))
									.setText(" " + timeAndDate);
						}
					} else {
						((TextView) findViewById(R.id.lblAlertTimeDetail))
								.setText(" "
										+ TorvevikAlertUtils
												.newDateFormat(alert.time));
					}

					if (alert.alertReason.equals("")
							|| alert.alertReason.equals("anyType{}")) {
						((LinearLayout) findViewById(R.id.llReason))
								.setVisibility(View.GONE);
					} else {

						// Demo rows 9, 15 and 18 show "SPO2 LO 90", and rows 10 and 14 show "HR LO
						// 45". The reason is rewritten on the shared alert object.
						if (TorvevikAlertApplication.settings.isDemo) {

							if (alert.rowNumber == 9
									|| alert.rowNumber == 15
									|| alert.rowNumber == 18) {

								alert.alertReason = "SPO2 LO 90";

							} else if (alert.rowNumber == 10
									|| alert.rowNumber == 14) {

								alert.alertReason = "HR LO 45";

							}

						}

						// Level 6 shows the reason up to its first colon, with a leading space;
						// for example, "A:B" shows " A".
						if (alert.alertLevel == 6) {
							((TextView) findViewById(R.id.lblReasonDetial))
									.setText(" "
											+ alert.alertReason.substring(0,
													alert.alertReason
															.indexOf(":")));
						} else {
							((TextView) findViewById(R.id.lblReasonDetial))
									.setText(" " + alert.alertReason);
						}

					}

					// Same level 6 override as in the popup path: the reason is split at the first
					// colon into the reason and patient-name rows, the bed row is hidden, and the
					// acknowledge label is offered until the alert is acknowledged.
					if (alert != null && alert.alertLevel == 6) {

						alert.alertReason.split(":");
						Log.d("level6", "Alarm Reason=" + alert.alertReason);

						((TextView) findViewById(R.id.lblPatientName))
								.setText(""
										+ getResources()
												.getString(
														R.string.screen_alert_detail_lblPatientName_2));

						((LinearLayout) findViewById(R.id.llBedNumber))
								.setVisibility(View.GONE);

						((TextView) findViewById(R.id.lblReasonDetial))
								.setText(""
										+ alert.alertReason.substring(0,
												alert.alertReason.indexOf(":")));

						((TextView) findViewById(R.id.lblPatientNameDetail))
								.setText(""
										+ alert.alertReason.substring(alert.alertReason
												.indexOf(":") + 1));

						if (!alert.alertStatus
								.equalsIgnoreCase("ALERT ACKNOWLEDGED")) {
							btnAckWaveform.setText(""
									+ getResources()
											.getString(
													R.string.screen_alert_detail_btnAck));
						} else {
							btnAckWaveform.setVisibility(View.GONE);
						}

					}

					onResume();

				} catch (Exception e) {
					// Logs any failure in the list rendering. The button rules below run outside
					// this try block.
					TorvevikAlertApplication.torvevikLogger.writeErrorLog(
							"Exception in showing Alert details (AlertList) ",
							"AlertDetailActivity", "onCreate()", e);
				}

				// Demo Nurse Call and Rounding Reminder alerts with ECG files get their own
				// labels. Otherwise a label is set only when no acknowledgement is needed, and it
				// is "Waveform".
				if (alert.ecgFileCount != 0) {

					if (TorvevikAlertApplication.settings.isDemo
							&& alert.alertReason
									.equalsIgnoreCase("Nurse Call")) {

						if (alert.istoBeAcknowledge()) {
							btnAckWaveform.setText("Acknowledge");
						}

					} else if (TorvevikAlertApplication.settings.isDemo
							&& alert.alertReason
							.equalsIgnoreCase("Rounding Reminder")) {

						if (alert.istoBeAcknowledge()) {
							btnAckWaveform.setText("Acknowledge");
						} else {
							btnAckWaveform.setText("Waveform");
						}

					}
					else if (!alert.istoBeAcknowledge()) {

						btnAckWaveform.setText("Waveform");

					}

				}

				// With no ECG files, the button shows "Acknowledge" while acknowledgement is still
				// needed; otherwise it is removed from the layout.
				if (alert.ecgFileCount == 0) {
					if (alert.istoBeAcknowledge()) {
						btnAckWaveform.setText("Acknowledge");
					} else {
						btnAckWaveform.setVisibility(View.GONE);
					}
				}
				boolean isEcgServerEnabled = alert.isEcgServerEnabled;

				if (!alert.isAlertAcknowledgedBySomeOne
						|| TorvevikAlertApplication.settings.isPhysicianEscalationEnabled) {
					btnEscalate.setVisibility(View.VISIBLE);
				} else if (!alert
						.alertType
						.equalsIgnoreCase("DISCUSSION")) {
					btnEscalate.setVisibility(View.VISIBLE);
				}

				if (alert.isAlertAcknowledgedBySomeOne || !alert.isLiveStream || !alert.alertType
						.equalsIgnoreCase("DISCUSSION")) {
					btnEscalate.setVisibility(View.GONE);
				}

				// The list-path escalation rule also excludes the status ACK CANCELED ESCALATED.
				// The settings-menu profile is handled by the check after the listeners.
				if (TorvevikAlertApplication.settings.isManualEscalationSupported
						&& alert.isEscalationPossible
						&& !alert.isAlertAcknowledgedBySomeOne
						&& !alert.alertStatus
								.equalsIgnoreCase("ALERT ACKNOWLEDGED")
						&& !alert.alertStatus
								.equalsIgnoreCase("ACK CANCELED ESCALATED")
						&& !alert.alertStatus
								.equalsIgnoreCase("ALERT ESCALATED")
						&& !alert.isAlertEscalatedBySystem
				        && !alert.alertStatus
		                .equalsIgnoreCase("MONITOR SILENCED")
						&& !alert.alertStatus
						.equalsIgnoreCase("MONITOR CANCELLED")) {

					btnEscalate.setVisibility(View.VISIBLE);
				} else {
					btnEscalate.setVisibility(View.GONE);
				}

				if (alert.isLiveStream
						&& alert
								.alertType
								.equalsIgnoreCase("DISCUSSION")) {

				}

			}

			// Back closes the screen through the parent's closeActivity.
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					closeActivity();
				}
			});
			// The action depends on the text currently shown: "Waveform" opens the ECG screen,
			// "Acknowledge" (any case) acknowledges, and any other label acknowledges and then
			// opens the ECG screen.
			btnAckWaveform.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (btnAckWaveform.getText().equals("Waveform")) {
						// The ECG screen is started for a result, and onActivityResult finishes
						// this screen for the result codes it handles.
						Intent ecgWaveformInent = new Intent(
								AlertDetailActivity.this,
								EcgWaveformActivity.class);
						ecgWaveformInent.setAction("com.torvevik.alert.ECG_ATTACHED");
						startActivityForResult(ecgWaveformInent, 0);
					} else {

						if (btnAckWaveform.getText().toString()
								.equalsIgnoreCase("Acknowledge")) {

							// The thread works on the alert shown now, not on whichever alert
							// is static when the server answers.
							final AlertInfo ackedAlert = alert;
							// Acknowledges on a plain thread with a blocking server call, so the
							// UI thread does not wait.
							Thread statusUpdateThread = new Thread() {

								@Override
								public void run() {

									// The flag is cleared before the call, so if finish runs while
									// the call is pending, it sees an unconfirmed status and sends
									// it again.
									ackedAlert.isStatusUpdatedToServer = false;
									ackedAlert.isStatusUpdatedToServer = new WSClient(
											AlertDetailActivity.this)
											.doUpdateAlertStatus(
													"ALERT ACKNOWLEDGED",
													ackedAlert.alertId);
								}

							};
							statusUpdateThread.start();

							// Creates the shared list on first use. Each acknowledged alert is
							// added once per click that reaches this branch.
							if (TorvevikAlertApplication.acknowledgedAlertList == null) {
								TorvevikAlertApplication.acknowledgedAlertList = new ArrayList<AlertInfo>();
							}
							TorvevikAlertApplication.acknowledgedAlertList
									.add(alert);
							// Local state is updated right away, and both buttons are hidden, so a
							// second click cannot acknowledge again.
							alert.alertStatus = "ALERT ACKNOWLEDGED";
							alert.isAlertAcknowledgedBySomeOne = true;
							btnAckWaveform.setVisibility(View.GONE);
							btnEscalate.setVisibility(View.GONE);

						} else {

							// Same acknowledgement as above, but the button then reads "Waveform",
							// so later clicks only open the ECG screen, which is opened straight
							// away here.
							final AlertInfo ackedAlert = alert;
							Thread statusUpdateThread = new Thread() {

								@Override
								public void run() {

									ackedAlert.isStatusUpdatedToServer = false;
									ackedAlert.isStatusUpdatedToServer = new WSClient(
											AlertDetailActivity.this)
											.doUpdateAlertStatus(
													"ALERT ACKNOWLEDGED",
													ackedAlert.alertId);
								}

							};
							statusUpdateThread.start();

							if (TorvevikAlertApplication.acknowledgedAlertList == null) {
								TorvevikAlertApplication.acknowledgedAlertList = new ArrayList<AlertInfo>();
							}
							TorvevikAlertApplication.acknowledgedAlertList
									.add(alert);
							alert.alertStatus = "ALERT ACKNOWLEDGED";
							alert.isAlertAcknowledgedBySomeOne = true;
							btnAckWaveform.setText("Waveform");
							btnEscalate.setVisibility(View.GONE);

							Intent ecgWaveformInent = new Intent(
									AlertDetailActivity.this,
									EcgWaveformActivity.class);
							ecgWaveformInent
									.setAction("com.torvevik.alert.ECG_ATTACHED");
							startActivityForResult(ecgWaveformInent, 0);
						}
					}
				}
			});
			// Opens the escalation screen without waiting for a result.
			btnEscalate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent escalateIntent = new Intent(
							AlertDetailActivity.this, EscalateActivity.class);
					startActivity(escalateIntent);

				}
			});

			// The settings-menu profile never sees the escalate button, whichever path loaded the
			// alert.
			if (TorvevikAlertApplication.settings.menuSettings.showSetting) {
				btnEscalate.setVisibility(View.GONE);
			}

			alert = AlertHistoryActivity.selectedAlert;

			// For a demo Nurse Call that no longer needs acknowledging, INVISIBLE hides the button
			// but keeps its space in the layout, unlike GONE.
			if (TorvevikAlertApplication.settings.isDemo
					&& alert.alertReason.equalsIgnoreCase("Nurse Call")) {

				if (alert.istoBeAcknowledge()) {
					btnAckWaveform.setText("Acknowledge");
				} else {

					btnAckWaveform.setVisibility(View.INVISIBLE);

				}

			}

			// Starts the vital rebuild below from an empty layout.
			if (vitalLayout.getChildCount() > 0) {
				vitalLayout.removeAllViews();

			}

			addVitalSigns(alert);

		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error occured while displaying alarm details",
						"AlertDetailsActivity", "onCreate()", exception);
			}
		}

	}

	/**
	 * Sends one status for one alert id to the server, and records in the alert that was current
	 * when the task was created whether the server accepted it.
	 */
	public class AlertStatusUpdateTask extends AsyncTask<Void, String, Boolean> {
		/**
		 * Set once in the constructor and then only read by the task.
		 */
		private int alertId = 0;
		private String alertStatus = "";
		private AlertInfo targetAlert = null;

		public AlertStatusUpdateTask(String status, int id) {
			alertStatus = status;
			alertId = id;
			// Captures the alert current at construction, so the result is written to that alert
			// even if the static field changes before the server answers.
			targetAlert = alert;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Defaults to false, so an exception during the call records the status as
			// unconfirmed, and finish will send it again.
			boolean status = false;
			try {

				// Marks the status unconfirmed until the server replies, so finish resends it if
				// the screen closes first.
				targetAlert.isStatusUpdatedToServer = false;

				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Calling UpdateAlertStatus ", "AlertStatusUpdateTask",
						"doInBackground()");

				status = new WSClient(AlertDetailActivity.this)
						.doUpdateAlertStatus(alertStatus, alertId);

			} catch (Exception e) {
				if (TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger
							.writeErrorLog(
									"Error occured while updating alarm status",
									"AlertDetailsActivity:AlertStatusUpdateTask",
									"doInBackground()");
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {

				// Runs on the UI thread. It writes to the alert captured when the task was created.
				targetAlert.isStatusUpdatedToServer = result;

				// The alert id in this log line is read from the static field at the time the task
				// completes.
				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Alert status=" + alertStatus
								+ " on server isUpdated=" + result + " for Alert="
								+ alert.alertId, "AlertStatusUpdateTask",
						"onPostExecute()");

			} catch (Exception e) {

			}

		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Only dialog.alert is built here. Other ids, including dialog.progressDialog, go to the
	 * parent.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only dialog.alert is handled here; every other id, and a failure while building, falls
		// through to the parent.
		switch (id) {

		case TorvevikConstants.dialog.alert:
			try {
				// The message starts empty. Both cancelling the dialog and pressing Ok close the
				// screen.
				alertDialog = new AlertDialog.Builder(this)
						.setMessage("")
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										closeActivity();
									}
								})
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										closeActivity();
									}
								}).create();
				return alertDialog;
			} catch (Exception e) {
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Switches on the result code, not the request code. The three codes listed finish this
	 * screen, which also runs finish's cleanup and status resend; any other code keeps it open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
		case TorvevikConstants.result.popToAlertHistory: 
			
			finish(); 
			break;
		case 1001: finish();
			break;
		case 1002: finish();
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Unregisters the Wi-Fi receiver while the screen is paused and nulls it, so onResume knows to
	 * register it again.
	 */
	@Override
	public void onPause() {

		try {

			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}

		} catch (Exception e) {

			if (e != null) {
				Log.e("Error",
						"Exception while closing AlertDetails " + e.toString());
			}

		}

		super.onPause();

	}

	/**
	 * Cleans up before the activity closes: dismisses the four dialogs, hands the alert back to
	 * the history screen, unregisters the receiver, and sends the status if it is unconfirmed.
	 * super.finish comes last, so a failure in these steps still closes the screen.
	 */
	@Override
	public void finish() {

		try {


			if (networkDialog != null && networkDialog.isShowing()) {
				networkDialog.dismiss();
				networkDialog = null;

			}
			if (alertDialog != null && alertDialog.isShowing()) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// MessageHandler keeps its dialog in a static field, so it is dismissed and cleared
			// here to avoid leaving it attached to a closing screen.
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
				MessageHandler.dlg = null;
			}

			// The alert, including any local status change, is written back only when the history
			// screen still has a selection.
			if (AlertHistoryActivity.selectedAlert != null) {
				Log.d("demo", "AlertDetails:finish() setting alertStatus Back");
				AlertHistoryActivity.selectedAlert = alert;
			}

			if (wifiReceiver != null) {
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}

			// Resends the current local status when the server has not confirmed it, for example
			// after a failed or still-pending acknowledgement.
			if (alert != null && !alert.isStatusUpdatedToServer) {

				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"Closing AlertDetailActivity and updatinig alert status to server ", "AlertDetailActivity", "finish()");

				new AlertStatusUpdateTask(alert.alertStatus, alert.alertId)
						.execute();

			}

		} catch (Exception exception) {
			if (exception != null) {
				Log.e("Error",
						"Exception while finishing AlertDetails "
								+ exception.getMessage());
			}
		}

		super.finish();

	}

	/**
	 * Recomputes the acknowledge/waveform label from scratch using the same ECG, acknowledgement
	 * and monitor-status rules as onCreate, then applies logout, escalation and level 6 rules in
	 * that order.
	 */
	@Override
	protected void onResume() {

		if (alert != null) {

			Log.d("alarm", "ID=" + alert.alertId + " Ecg="
					+ alert.ecgFileCount);

			if (alert.ecgFileCount != 0) {

				if (alert.istoBeAcknowledge()
						&& !alert.alertStatus
								.equalsIgnoreCase("MONITOR SILENCED")
						&& !alert.alertStatus
								.equalsIgnoreCase("MONITOR CANCELLED")) {

					// A demo Nurse Call keeps the plain "Acknowledge" label instead of the
					// resource text, so a click acknowledges without opening the ECG screen.
					if (TorvevikAlertApplication.settings.isDemo
							&& alert.alertReason
									.equalsIgnoreCase("Nurse Call")) {
						btnAckWaveform.setText("Acknowledge");

					} else {
						btnAckWaveform.setText(""
								+ getResources()
										.getString(
												R.string.screen_alert_detail_btnViewWaveForm));
					}

				} else {
					btnAckWaveform.setText("Waveform");
				}

			} else if (alert.istoBeAcknowledge()
					&& !alert.alertStatus
							.equalsIgnoreCase("MONITOR SILENCED")
					&& !alert.alertStatus
							.equalsIgnoreCase("MONITOR CANCELLED")) {
				btnAckWaveform.setText("Acknowledge");

			} else {
				btnAckWaveform.setVisibility(View.GONE);

			}

			// Registers the receiver again after onPause removed it. This happens only outside
			// demo mode and only when an alert is loaded.
			if (!TorvevikAlertApplication.settings.isDemo
					&& wifiReceiver == null) {
				registerWifiBroadcastReceiver();
			}
		}

		// Clears the logout and expiry flags and the notifications, finishes this screen, then
		// starts the login screen with clear-top and single-top flags. FLAG_ACTIVITY_NO_HISTORY
		// keeps the login screen out of the back stack once the user leaves it.
		if (AlertHistoryActivity.isLogout) {
			TorvevikAlertApplication.torvevikLogger
					.writeInfoLog("User sesion expired, Loggin out application",
							"AlertDetailActivity", "onResume()");
			AlertHistoryActivity.isLogout = false;
			AlertHistoryActivity.isSessionExpired = false;
			AlertHistoryActivity.closeNotoficationManager();
			finish();
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
			// Ends the whole process right after the login start request.
			System.exit(0);
		}

		// In demo mode with manual escalation supported, the escalate button is shown here before
		// the general rule below is applied.
		if (TorvevikAlertApplication.settings.isDemo
				&& TorvevikAlertApplication.settings.isManualEscalationSupported) {
			btnEscalate.setVisibility(View.VISIBLE);
		}

		// onResume repeats the escalation check and also requires the alert to still need
		// acknowledging. In the list path it runs after onCreate, so its result is the one shown;
		// like onCreate, it never offers escalation to the settings-menu profile.
		if (TorvevikAlertApplication.settings.isManualEscalationSupported
				&& alert != null
				&& alert.isEscalationPossible
				&& !alert.isAlertAcknowledgedBySomeOne
				&& !alert.alertStatus
						.equalsIgnoreCase("ALERT ACKNOWLEDGED")
				&& !alert.alertStatus
						.equalsIgnoreCase("ALERT ESCALATED")
				&& !alert.alertStatus.equalsIgnoreCase("MONITOR SILENCED")
				&& !alert.alertStatus.equalsIgnoreCase("MONITOR CANCELLED")
				&& !alert.isAlertEscalatedBySystem
				&& alert.istoBeAcknowledge()
				&& !TorvevikAlertApplication.settings.menuSettings.showSetting) {

			btnEscalate.setVisibility(View.VISIBLE);
		} else {
			btnEscalate.setVisibility(View.GONE);
		}

		// Level 6 alerts never offer escalation, and they show the acknowledge label until their
		// status is ALERT ACKNOWLEDGED.
		if (alert != null && alert.alertLevel == 6) {

			btnEscalate.setVisibility(View.GONE);

			if (!alert.alertStatus
					.equalsIgnoreCase("ALERT ACKNOWLEDGED")) {
				btnAckWaveform.setText(""
						+ getResources()
								.getString(
										R.string.screen_alert_detail_btnAck));
			} else {
				btnAckWaveform.setVisibility(View.GONE);
			}
		}

		super.onResume();
	}

	/**
	 * Clears the menu each time it is prepared, so this screen shows no option items, including
	 * any added by the parent.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			menu.clear();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows a message in a custom dialog whose OK button dismisses it and finishes the screen. Any
	 * failure is swallowed, so no dialog may appear.
	 */
	public void showMessageDialog(String message) {

		try {

			if (!TorvevikAlertApplication.settings.isDemo
					&& TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger
						.writeDebugLog(
								"Alarm details are not received due to network error.",
								"AlertDetailActivity", "popAbout()");
			}

			// Only one error dialog is kept: a showing one is dismissed before the new one
			// replaces the reference.
			if (networkDialog != null && networkDialog.isShowing()) {
				networkDialog.dismiss();
				networkDialog = null;
			}
			networkDialog = new Dialog(this);
			networkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			networkDialog.setContentView(R.layout.dialog_forward_message);
			((TextView) networkDialog.findViewById(R.id.txtMessage))
					.setText(""
							+ message);
			((Button) networkDialog.findViewById(R.id.messageOk))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							networkDialog.dismiss();
							finish();
						}
					});
			// A dialog is not shown while the activity is finishing, because its window would
			// belong to a screen that is going away.
			if (!isFinishing()) {
				networkDialog.show();
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Rebuilds the vital rows from the alert's vital list, where each entry has the form
	 * NAME=VALUE. Level 6 alerts hide the whole vitals area. An empty or missing list hides only
	 * the title and clears old rows. It always ends by refreshing the four fixed readings.
	 */
	public void addVitalSigns(AlertInfo alert) {

		try {

			if (alert != null && alert.alertLevel != 6) {

				if (alert != null && alert.vitalList != null
						&& alert.vitalList.size() > 0) {

					vitalScrollView.setVisibility(View.VISIBLE);
					vitalSignsTitleLayout.setVisibility(View.VISIBLE);

					// The loop condition i <= 0 stops after index 0, so only the first VitalInfo
					// in the list is rendered.
					for (int i = 0; i < alert.vitalList.size() && i <= 0; i++) {

						VitalInfo vitalInfo = alert.vitalList.get(i);

						try {
							// Clears any earlier rows before adding this VitalInfo's rows.
							if (vitalLayout != null
									&& vitalLayout.getChildCount() > 0) {
								vitalLayout.removeAllViews();

							}

						} catch (Exception e) {

						}

						// Each entry is split at its first '='. For example, "ST-V=-0.4" gives the
						// label "ST-V" and the value "-0.4", and "HR=72" gives "HR" and " 72".
						for (int j = 0; vitalInfo.allVitals != null
								&& j < vitalInfo.allVitals.length; j++) {

							View view = LayoutInflater.from(
									AlertDetailActivity.this).inflate(
									R.layout.vital_signs_row, null);

							leftVitalTitle = (TextView) view
									.findViewById(R.id.txtLeftVitalLabel);

							leftVitalDetails = (TextView) view
									.findViewById(R.id.txtLeftVitalValue);

							try {
								leftVitalTitle
										.setText(""
												+ vitalInfo.allVitals[j]
														.substring(
																0,
																vitalInfo.allVitals[j]
																		.indexOf("=")));

								// Only the value part is checked for '-'. Values without a minus
								// sign get a leading space instead, so "ST-I=0" shows " 0" even
								// though its label contains '-'.
								if (vitalInfo.allVitals[j].substring(
										vitalInfo.allVitals[j]
												.indexOf("=") + 1)
										.contains("-")) {
									leftVitalDetails
											.setText(""
													+ vitalInfo.allVitals[j]
															.substring(vitalInfo.allVitals[j]
																	.indexOf("=") + 1));
								} else {
									leftVitalDetails
											.setText(" "
													+ vitalInfo.allVitals[j]
															.substring(vitalInfo.allVitals[j]
																	.indexOf("=") + 1));
								}

								// A row is added only after both texts are set. An entry without
								// '=' makes substring(0, -1) throw, so that row is logged and
								// skipped while the loop continues.
								vitalLayout.addView(view);

							} catch (Exception e) {
								Log.e("Error",
										"AlertDetailsActivity:addVitalSigns() Exception while displaying vitals ");
								if (TorvevikAlertApplication.torvevikLogger != null) {
									TorvevikAlertApplication.torvevikLogger
											.writeErrorLog(
													"Exception while displaying vitals",
													"AlertDetailsActivity",
													"addVitalSigns()", e);
								}
							}
						}
					}

				} else {
					vitalSignsTitleLayout.setVisibility(View.GONE);

					if (vitalLayout != null
							&& vitalLayout.getChildCount() > 0) {
						vitalLayout.removeAllViews();

					}
				}
			} else {
				vitalScrollView.setVisibility(View.GONE);
			}

		} catch (Exception exception) {
			if (TorvevikAlertApplication.torvevikLogger != null) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog(
						"Error while dislaying vital signs",
						"AlertDetailsActivity", "addVitalSigns()", exception);
			}
		}

		// Runs even after an exception above, so the four fixed readings are refreshed from the
		// static alert, not from the parameter.
		displayAllVitals();

	}

	/**
	 * 
	 * Adapter to hold vital signs
	 * 
	 * 
	 */
	public class VitalAdapter extends ArrayAdapter<String> {

		private String[] vitalSignList = null;
		private TextView leftVitalTitle = null;

		private TextView leftVitalDetails = null;
		private TextView rightVitalTitle = null;

		private TextView rightVitalValue = null;

		/**
		 * Displays an array of NAME=VALUE strings using the vital row layout.
		 */
		public VitalAdapter(String[] vitalList) {
			super(AlertDetailActivity.this, R.layout.vital_signs_row, vitalList);
			vitalSignList = vitalList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new row for every call and does not reuse convertView.
			View view = LayoutInflater
					.from(AlertDetailActivity.this).inflate(
							R.layout.vital_signs_row, null);

			if (vitalSignList.length >= position) {

				leftVitalTitle = (TextView) view
						.findViewById(R.id.txtLeftVitalLabel);

				leftVitalDetails = (TextView) view
						.findViewById(R.id.txtLeftVitalValue);

				// Splits at the first '=', so "HR=72" shows the label "HR" and the value "72",
				// with no leading space, unlike addVitalSigns.
				leftVitalTitle.setText(""
						+ vitalSignList[position].substring(0,
								vitalSignList[position].indexOf("=")));
				leftVitalDetails.setText(""
						+ vitalSignList[position].substring(vitalSignList[position]
								.indexOf("=") + 1));
			}
			return view;
		}

	}
	/**
	 * 
	 * WiFi On and Off broadcast receiver
	 * 
	 * 
	 */
	public class IncomingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				// WiFiON shows the green dot and WiFiOFF the red one. Any other action leaves the
				// dot unchanged, and exceptions, such as a null action, are swallowed.
				if (intent.getAction().equals(
						"com.torvevik.alert.WiFiON")) {

					imgStatus.setImageResource(R.drawable.green_dot);
				} else if (intent.getAction().equals(
						"com.torvevik.alert.WiFiOFF")) {

					imgStatus.setImageResource(R.drawable.red_dot);
				}

				TorvevikAlertApplication.torvevikLogger.writeDebugLog(
						"WiFi status changed", "AlertDetailActivity",
						"onReceive()");

			} catch (Exception e) {

			}
		}

	}
}
