/*
 * Lets the user escalate the alert held in AlertDetailActivity.alert either to the next level or
 * to a physician, sends that request to the server off the UI thread, and shows the outcome in a
 * message dialog. onCreate first builds the views through initUI, then makes sure the push client
 * service is running and bound, then wires two option rows that set isPhysicianSelected. The OK
 * button reads that flag to pick one of two AsyncTasks that call WSClient and, for recognized
 * server replies, update the shared static alert object. Every outcome dialog and the cancel
 * button end in closeActivity, which dismisses open dialogs before finishing.
 */
package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

/**
 * progressDialog and messageHandler, used below, are not declared in this class, so they are
 * inherited from MainActivity.
 */
public class EscalateActivity extends MainActivity implements AdapterView.OnItemClickListener {
	
	public ListView escalateView = null;
	private Button btnOk = null;
	private Button btnCancel = null;
	/**
	 * Created only by onCreateDialog for the alert id; showDialog(String) dismisses and clears it
	 * before building its own dialog.
	 */
	private AlertDialog escalateMsgDialog = null;
	/**
	 * Starts false, so pressing OK without tapping either row escalates to the next level.
	 */
	private boolean isPhysicianSelected = false;
	
	private ImageView nextLevelChecked = null;
	private ImageView physicianChecked = null;
	private RelativeLayout nextLevel = null;
	private RelativeLayout physician = null;
	private TextView txtNextLevel = null;
	private TextView txtPhysician = null;
	
	/**
	 * Holds the most recent dialog built by showDialog(String); each call replaces it, and
	 * closeActivity and finish dismiss it.
	 */
	public Dialog escalationDialog = null;
	
	/**
	 * requestWindowFeature must run before setContentView or Android throws; any exception is
	 * logged and leaves the view fields null, so the listener setup in onCreate then fails and
	 * lands in its own catch.
	 */
	public void initUI() {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.screen_escalate);	
			btnOk = (Button)findViewById(R.id.btnEscalateOk);
			btnCancel = (Button)findViewById(R.id.btnEscalateCancel);
			nextLevelChecked = (ImageView)findViewById(R.id.ivNextLevelChecked);
			physicianChecked = (ImageView)findViewById(R.id.ivPhysicianChecked);
			txtNextLevel = (TextView)findViewById(R.id.txtNextLevel);
			txtPhysician = (TextView)findViewById(R.id.txtPhysician);
			nextLevel = (RelativeLayout)findViewById(R.id.rlNextLevel);
			physician = (RelativeLayout)findViewById(R.id.rlPhysician);
		} catch (Exception iex) {
			Log.e("Error", "Error while showing escalate screen EscalateActivity:initUI() "+iex);
			if (TorvevikAlertApplication.torvevikLogger!=null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error while showing escalate screen", "EscalateActivity", "initUI()", iex);
		}
	}
	
	/**
	 * Does nothing in demo mode; otherwise it marks an already bound service online and, when the
	 * receiver thread is not running, starts the service and binds to it.
	 */
	public void checkPushService() {
		try {
			if (!TorvevikAlertApplication.settings.isDemo) {
				if (TorvevikAlertApplication.iTorvevikPushClientService != null )
					TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);		
						
				if(!TorvevikAlertUtils.isReceiverThreadStarted()) {								    
					Intent pushServiceIntent = new Intent(getApplicationContext(), TorvevikPushClientService.class);

					// start TorvevikPushClientService, if its not started
					if (startService(pushServiceIntent)== null) {
						startService(pushServiceIntent);
					}
					
					// Errors from this second status update are swallowed so the bind below still
					// runs.
					try {
					if (TorvevikAlertApplication.iTorvevikPushClientService != null )
						TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
					} catch(Exception ex) { }

						// Bind to the service
					getApplicationContext() .bindService(pushServiceIntent, TorvevikAlertApplication.pushClientServiceConnection, Context.BIND_AUTO_CREATE);							
				}
				
				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Push Receiver has started to receive notifications", "EscalateActivity", "checkPushService()");
			}
		} catch(RemoteException ex) {
			if (TorvevikAlertApplication.torvevikLogger!=null)
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Remote exception checking push service", "EscalateActivity", "checkPushService()", ex);
		} catch(Exception ex) {
			Log.d("Notification", "Error while checking Push Service EscalateActivity:checkPushService()");
			if (TorvevikAlertApplication.torvevikLogger!=null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in checking push service", "EscalateActivity", "checkPushService()", ex);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		try {
			initUI();
			
			// Runs after initUI, so a layout failure does not stop the push service check.
			checkPushService();
			
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing escalate screen", "EscalateActivity", "onCreate()");
			
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {				
					if(isPhysicianSelected) {
						new AsyncTask<Void, Void, String>() {
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								// This id is not the alert id handled by onCreateDialog here, so
								// it goes to the superclass; the next line relies on that call
								// having set progressDialog.
								showDialog(TorvevikConstants.dialog.progressDialog);
								progressDialog.setMessage("Escalating alarm to physician...");
							}
	
							@Override
							protected String doInBackground(Void... arg0) {
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert="+AlertDetailActivity.alert.alertId+" escalted to Physician", "EscalateActivity", "onCreate()");
								// Blocks on the network call and returns the server reply as a
								// string, which onPostExecute matches below.
								String result = new WSClient(EscalateActivity.this).doEscalateAlertToPhysician(progressDialog, 
										messageHandler, AlertDetailActivity.alert.alertId, AlertDetailActivity.alert.alertLevel );
								return result;	
							}
	
							@Override
							protected void onPostExecute(String result) {
								if (progressDialog != null && progressDialog.isShowing()) {
									// Dialog dialog.progressDialog is the one shown in onPreExecute. It is
									// dismissed only while still showing.
									dismissDialog(TorvevikConstants.dialog.progressDialog);
								}
								super.onPostExecute(result);
								// Replies are matched without regard to case; an empty or
								// unrecognized reply changes nothing and shows no dialog, so the
								// screen stays open.
								if (!result.trim().equals("")) {
									if (result.equalsIgnoreCase("ALERT ALREADY ESCALATED TO PHYSICIAN")) {
										showDialog(""+getString(R.string.screen_alert_detail_01));									
									} else if(result.equalsIgnoreCase("NO PHYSICIAN ASSIGNED")) {
										showDialog(""+getString(R.string.screen_alert_detail_02));									
									} else if(result.equalsIgnoreCase("SUCCESS")) {
										// A successful physician escalation also marks the alert
										// as unable to escalate further.
										AlertDetailActivity.alert.isEscalatedAlert = true;
										AlertDetailActivity.alert.isEscalationPossible = false;
										AlertDetailActivity.alert.alertStatus = "ALERT ESCALATED";
										showDialog(""+getString(R.string.screen_alert_detail_03));									
									} 
								} 
							}
						}.execute(new Void[]{null, null});
					} else {
						// Next-level escalation; unlike the physician branch, a failure while
						// showing the progress dialog is logged and ignored.
						new AsyncTask<Void, Void, String>() {
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								try {
									showDialog(TorvevikConstants.dialog.progressDialog);
									progressDialog.setMessage("Escalating alarm...");
								} catch(Exception e) {
									Log.e("AlertDetailActivity","AlertDetailActivity"+e);							
								}
							}
	
							@Override
							protected String doInBackground(Void... params) {
								// The flag stays false only for the duration of the call and is
								// set back to true whatever the server replies.
								AlertDetailActivity.alert.isStatusUpdatedToServer = false;
								TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert="+AlertDetailActivity.alert.alertId+" escalted", "EscalateActivity", "onCreate()");
								String result = new WSClient(EscalateActivity.this).doUpdateAlertStatusForEscalation(progressDialog, messageHandler,  AlertDetailActivity.alert.alertId, "ALERT ESCALATED");  
								AlertDetailActivity.alert.isStatusUpdatedToServer = true;	
								return result;
							}
	
							@Override
							protected void onPostExecute(String result) {
								if (progressDialog != null) {
									if (progressDialog.isShowing())
										dismissDialog(TorvevikConstants.dialog.progressDialog);
								}
								super.onPostExecute(result);
								if (!result.trim().equals("")) {
									if (result.equalsIgnoreCase("SUCCESS")) { 
										AlertDetailActivity.alert.alertStatus = "ALERT ESCALATED";
										AlertDetailActivity.alert.isEscalatedAlert = true;
										AlertDetailActivity.alert.alertStatus = "ALERT ESCALATED";	
										showDialog(""+getString(R.string.screen_alert_detail_03));								
									} else if (result.equalsIgnoreCase("NO ESCALATION REMAINING")) {
										AlertDetailActivity.alert.isEscalationPossible = false;
										showDialog("No escalation remaining");	
									} else if (result.equalsIgnoreCase("ALERT ALREADY ESCALATED")) {
										// The server already escalated it, so the local copy is
										// brought in line and further escalation is disabled.
										AlertDetailActivity.alert.alertStatus = "ALERT ESCALATED";
										AlertDetailActivity.alert.isEscalatedAlert = true;
										AlertDetailActivity.alert.isEscalationPossible = false;
										showDialog("Alarm already escalated by server");
									} else if (result.equalsIgnoreCase("ALERT ALREADY ACKNOWLEDGED")) {
										// An acknowledged alert can no longer be escalated; its
										// status is left unchanged.
										AlertDetailActivity.alert.isEscalationPossible = false;
										showDialog("Alarm already acknowledged");					
									}
								} 
							}
						}.execute(new Void[]{null, null});
					}
				}
			});
			
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					closeActivity();
				}
			});

			// The two rows act as a radio pair: the chosen one shows its check mark and white
			// text, the other is hidden and grey.
			nextLevel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isPhysicianSelected = false;
					nextLevelChecked.setVisibility(View.VISIBLE);
					physicianChecked.setVisibility(View.GONE);
					txtNextLevel.setTextColor(Color.WHITE);
					txtPhysician.setTextColor(Color.GRAY);
				}
			});

			physician.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					isPhysicianSelected = true;
					nextLevelChecked.setVisibility(View.GONE);
					physicianChecked.setVisibility(View.VISIBLE);
					txtNextLevel.setTextColor(Color.GRAY);
					txtPhysician.setTextColor(Color.WHITE);
				}
			});
		} catch(Exception jex) {
			Log.e("Error", "Error while showing escalate screen EscalateActivity:onCreate() "+jex);
			if (TorvevikAlertApplication.torvevikLogger!=null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error while showing escalate screen", "EscalateActivity", "onCreate()", jex);
		}
	}
	
	/**
	 * Each dialog is dismissed only if showing; finish sits outside the try, so the activity still
	 * closes if a dismissal throws. MessageHandler.dlg is static and shared with other screens.
	 */
	@Override
	public void closeActivity() {
		try {
			if (escalationDialog != null && escalationDialog.isShowing()) {
				escalationDialog.dismiss();
			}
			
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing()) {
				MessageHandler.dlg.dismiss();
			}
		} catch(Exception ex) { }
		finish();
	}
	
	/**
	 * Runs again after closeActivity, but the isShowing checks skip dialogs already dismissed
	 * there.
	 */
	@Override
	public void finish() {
		try {
			if (escalationDialog != null && escalationDialog.isShowing()) {
				escalationDialog.dismiss();
			}
			
			if (progressDialog != null) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
			
			if (MessageHandler.dlg != null ) {
				if (MessageHandler.dlg.isShowing())
					MessageHandler.dlg.dismiss();
			}
			super.finish();
		} catch(Exception ex) { }
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		return true;
	}
	
	/**
	 * Clearing the menu on every preparation keeps the options menu empty on this screen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null) {
			menu.clear();
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only the alert id is built here, with an empty message; cancelling it or pressing Ok closes
	 * the activity. Any other id, or a failure while building, falls through to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case TorvevikConstants.dialog.alert:
			try {
				escalateMsgDialog = new AlertDialog.Builder(EscalateActivity.this)
				.setMessage("")
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {								
						closeActivity();
					}
				})
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						closeActivity();
					}
				}).create();
				return escalateMsgDialog;
			} catch(Exception ex) { }
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onResume() {		
		super.onResume();	 
	}
	
	/**
	 * Overloads showDialog(int) with a plain text dialog; pressing its OK button dismisses it and
	 * closes the activity, so every shown result ends the screen.
	 */
	public void showDialog(String message) {
		try {
			if (escalateMsgDialog!=null && escalateMsgDialog.isShowing()) {
				escalateMsgDialog.dismiss();
				escalateMsgDialog = null;
			}
			
			// A new Dialog is built on each call, so a second result message replaces the
			// reference to the first.
			escalationDialog = new Dialog(EscalateActivity.this);
			escalationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			escalationDialog.setContentView(R.layout.dialog_secondary_nurse_message);			
			
			TextView txtMessage = (TextView)escalationDialog.findViewById(R.id.txtMessage);
			txtMessage.setText(""+message);
			
			Button btnOk = (Button)escalationDialog.findViewById(R.id.messageOk);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					escalationDialog.dismiss();
					closeActivity();
				}
			});
			
			// The dialog is not shown once the activity is finishing, since its window may already
			// be going away.
			if (!isFinishing()) {
				escalationDialog.show();
			}
		} catch(Exception ex) { }
	}
}
