/*
 * Menu screen offering patient list, forwarding, bed assignment, shift handover and logout.
 * onCreate finds the views in initUI and fills them in initParams. Outside demo mode it then makes
 * sure the push client service is running and bound, and listens for the app's own WiFi on/off
 * broadcasts to recolour a status dot. Logout passes through an optional unassign-beds popup, a
 * confirm dialog and a LogoutTask. When that task completes, closeActivity tears down the threads,
 * locks, notifications and lists held statically on AlertHistoryActivity and
 * TorvevikAlertApplication, then returns to LoginActivity.
 */
package com.torvevik.alert.activities;

import static com.torvevik.alert.TorvevikAlertApplication.torvevikLogger;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.services.TorvevikPushClientService;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

public class AlertHistoryMenu extends MainActivity implements OnItemClickListener
{
	/**
	 * Public static and written by the unassign popup's buttons (Yes sets true, No sets false)
	 * just before logoutUser runs; nothing in this class reads it.
	 */
	public static boolean isUnassignedAllBeds = false;
	/**
	 * Set only outside demo mode; closeActivity and onDestroy null it after unregistering, and a
	 * null value tells them there is nothing to unregister.
	 */
	private WiFiStateReceiver wifiReceiver = null;
	private ImageView imgStatus = null;
	private ImageButton back = null;
	private LinearLayout patientList = null;
	private LinearLayout forwarding = null;
	private LinearLayout bedAssignment = null;
	private LinearLayout shiftHandover = null;
	private LinearLayout logout = null;
	/**
	 * Each of these dialog fields is dismissed and replaced when its method runs again, so only
	 * one instance of that dialog is on screen.
	 */
	private Dialog logoutDialog = null;
	private Dialog unassignDialog = null;
	private Dialog messageDialog = null;
	

	public AlertHistoryMenu()
	{
		
	}
	
	/**
	 * requestWindowFeature has to come before setContentView, or the platform throws; exceptions
	 * here are logged and swallowed, so the view fields may stay null.
	 */
	public void initUI()
	{
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_alert_history_menu);
			imgStatus = (ImageView) findViewById(R.id.imgStatus);
			back=(ImageButton) findViewById(R.id.ibMenu);
			patientList = (LinearLayout) findViewById(R.id.llPatientList);
			forwarding = (LinearLayout) findViewById(R.id.llForwarding);
			bedAssignment = (LinearLayout) findViewById(R.id.llBedAssignment);
			shiftHandover = (LinearLayout) findViewById(R.id.llShiftHandover);
			logout = (LinearLayout) findViewById(R.id.llLogOut);
			torvevikLogger.writeDebugLog("Showing Menu screen", "AlertHistoryMenu", "onCreate()");
		}
		catch(Exception e)
		{
			if(torvevikLogger!=null)
				torvevikLogger.writeErrorLog("Error occured in alarm history while loading UI elements", "AlertHistoryMenu", "initUI()", e);
		}
	}
	
	/**
	 * Assumes initUI has found imgStatus; the dot starts green and changes only when
	 * WiFiStateReceiver gets a WiFiOFF broadcast.
	 */
	public void initParams()
	{
		try
		{
			imgStatus.setImageResource(R.drawable.green_dot);
			TextView lblUserName = (TextView) findViewById(R.id.lblUserName);
			lblUserName.setText(TorvevikAlertApplication.loginUser.getUserFullName());
		}
		catch(Exception e)
		{
			if(torvevikLogger!=null)
				torvevikLogger.writeErrorLog("Error occured in alarm history while setting parameters", "AlertHistoryMenu", "initParams()", e);
		}
	}
	
	/**
	 * Does nothing in demo mode. Otherwise it marks an already bound push service online, and
	 * starts and binds the service when the receiver thread is not running.
	 */
	public void checkPushService()
	{
		try
		{
			if (!TorvevikAlertApplication.settings.isDemo)
			{
				if (TorvevikAlertApplication.iTorvevikPushClientService != null)
				{
					TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
				}
				if (!TorvevikAlertUtils.isReceiverThreadStarted())
				{
					// Starting the service explicitly keeps it running independently of the
					// binding, while BIND_AUTO_CREATE below also creates it for the binding.
					Intent intent = new Intent(getApplicationContext(), TorvevikPushClientService.class);
					if (startService(intent) == null)
					{
						startService(intent);
					}
					// bindService delivers its result later, so this call can only reach a service
					// handle left from an earlier binding; a fresh binding sets the handle
					// afterwards in onServiceConnected.
					try
					{
						if (TorvevikAlertApplication.iTorvevikPushClientService != null)
						{
							TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_ONLINE);
						}
					}
					catch (Exception e)
					{

					}
					// Binds through the application context rather than this activity; the shared
					// connection fills TorvevikAlertApplication.iTorvevikPushClientService once
					// the service connects.
					getApplicationContext().bindService(intent, TorvevikAlertApplication.pushClientServiceConnection, Context.BIND_AUTO_CREATE);
				}
				torvevikLogger.writeInfoLog("Push Receiver has started to receive notifications", "AlertHistoryMenu", "checkPushService()");
			}
		}
		catch (RemoteException e)
		{
			if(torvevikLogger!=null)
				torvevikLogger.writeErrorLog("Remote exception checking push service", "AlertHistoryMenu", "checkPushService()", e);
		}
		catch (Exception e)
		{
			Log.d("Notification", "Error while checking Push Service AlertHistoryMenu:checkPushService()");
			if(torvevikLogger!=null)
				torvevikLogger.writeErrorLog("Error occured in checking push service", "AlertHistoryMenu", "checkPushService()", e);
		}
	}
	
	/**
	 * Outside demo mode, listens for the app's two custom WiFi actions rather than system WiFi
	 * intents; registration errors are ignored.
	 */
	public void registerWifiBroadcastReceiver()
	{
		try
		{

			if (!TorvevikAlertApplication.settings.isDemo)
			{
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction("com.torvevik.alert.WiFiON");
				iFilter.addAction("com.torvevik.alert.WiFiOFF");
				wifiReceiver=new WiFiStateReceiver();
				// With the permission argument, only broadcasts from senders holding
				// OWN_BROADCAST_PERMISSION are delivered. The null handler makes onReceive run on
				// the main thread, where updating imgStatus is allowed.
				registerReceiver(wifiReceiver, iFilter, TorvevikConstants.OWN_BROADCAST_PERMISSION, null);
			}

		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Order matters: initUI must find the views before initParams fills them and before the
	 * listeners below are attached. An exception at any point skips the remaining listener setup
	 * and is only logged.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		try
		{
			initUI();			
			initParams();			
			checkPushService();			
			registerWifiBroadcastReceiver();			
			back.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// Back reopens AlertHistoryActivity only when the flag is set, and clears it
					// so this happens once; in every case this screen then finishes.
					if(TorvevikAlertApplication.isFromPatientList)
					{
						Intent iPatientList = new Intent(AlertHistoryMenu.this, AlertHistoryActivity.class);
						startActivity(iPatientList);
						TorvevikAlertApplication.isFromPatientList=false;
					}
					finish();
				}
			});
			patientList.setOnClickListener(new OnClickListener()
			{				
				public void onClick(View v)
				{
					try
					{
						// The sessionId check lets a demo session open the patient list without a
						// network; a real session that is offline ignores the tap.
						boolean networkConnected = TorvevikAlertUtils.checkNetworkConnection(AlertHistoryMenu.this);
						if(networkConnected || TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo"))
						{
							Intent iPatientList = new Intent(AlertHistoryMenu.this, PatientBedListActivity.class);
							startActivityForResult(iPatientList, 0);
						}
					}
					catch(Exception e)
					{
						if(torvevikLogger!=null)
							torvevikLogger.writeErrorLog("Error occured while selecting patient list", "AlertHistoryMenu", "onCreate()", e);
					}
				}
			});
			forwarding.setOnClickListener(new OnClickListener()
			{				
				public void onClick(View v)
				{
					try
					{
						// In demo mode the forward list always opens; otherwise forwarding must be
						// enabled in settings, or only an explanatory dialog appears.
						if (!TorvevikAlertApplication.settings.isDemo && !TorvevikAlertApplication.settings.isForwardingEnabled)
						{
							showForwardingMessage();
						}
						else
						{
							Intent iForwarding = new Intent(AlertHistoryMenu.this, ForwardListActivity.class);
							startActivityForResult(iForwarding, 0);
						}
					}
					catch(Exception e)
					{
						if(torvevikLogger!=null)
							torvevikLogger.writeErrorLog("Error occured on forward selection", "AlertHistoryMenu", "onCreate()", e);
					}
				}
			});
			bedAssignment.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						Intent iBedAssign = new Intent(AlertHistoryMenu.this,BedAssignmentSecondaryActivityNew.class);
						startActivity(iBedAssign);
					}
					catch(Exception e)
					{
						if(torvevikLogger!=null)
							torvevikLogger.writeErrorLog("Error occured on bed selection", "AlertHistoryMenu", "onCreate()", e);
					}
				}
			});
			shiftHandover.setOnClickListener(new OnClickListener()
			{				
				public void onClick(View v)
				{
					try
					{
						Intent iShiftHandover = new Intent(AlertHistoryMenu.this,ShiftHandoverActivity.class);
						startActivity(iShiftHandover);
					}
					catch(Exception e)
					{
						if(torvevikLogger!=null)
							torvevikLogger.writeErrorLog("Error occured on hand over selection", "AlertHistoryMenu", "onCreate()", e);
					}
				}
			});
			logout.setOnClickListener(new OnClickListener()
			{				
				public void onClick(View v)
				{
					try
					{
						// When settings ask to unassign beds on logout, the user answers the
						// unassign popup first, which then opens the same logout confirmation;
						// otherwise the confirmation shows directly. runOnUiThread runs
						// immediately here because click handlers already run on the UI thread.
						if(!TorvevikAlertApplication.settings.isDemo && TorvevikAlertApplication.settings.isToUnAssignOnLogout)
						{
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									displayUnassignPopup();
								}
							});
						}
						else
						{	
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									logoutUser();
								}
							});
						}
					}
					catch(Exception e)
					{
						if(torvevikLogger!=null)
							torvevikLogger.writeErrorLog("Error occured on logout selection", "AlertHistoryMenu", "onCreate()", e);
					}
				}
			});
		}
		catch (Exception e)
		{
			if(torvevikLogger!=null)
				torvevikLogger.writeErrorLog("Error occured while displaying menu screen", "AlertHistoryMenu", "onCreate()", e);
		}
	}
	
	/**
	 * Full logout teardown, called when LogoutTask finishes. Each stage has its own try, so a
	 * failure in one still lets the later stages run. It ends by opening LoginActivity and calling
	 * super.finish directly.
	 */
	public void closeActivity()
	{
		try
		{
			// The auto-logout timer is cancelled and dropped first, so it cannot fire during the
			// teardown.
			if (AlertHistoryActivity.autoLogoutTimer != null)
			{
				AlertHistoryActivity.autoLogoutTimer.cancel();
				AlertHistoryActivity.autoLogoutTimer = null;
			}
			if (AlertHistoryActivity.wifiReceiver != null)
			{
				getApplicationContext().unregisterReceiver(AlertHistoryActivity.wifiReceiver);
				AlertHistoryActivity.wifiReceiver = null;
			}
			if (wifiReceiver != null)
			{
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}

		}
		catch (Exception e)
		{

		}
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing())
			{
				MessageHandler.dlg.dismiss();
				MessageHandler.dlg = null;
			}
			if (TorvevikAlertApplication.alertList != null)
			{
				TorvevikAlertApplication.alertList = null;
			}
			// A demo session is ended by blanking sessionId, so the patient-list tap no longer
			// matches "demo".
			if (TorvevikAlertApplication.settings.isDemo)
			{
				TorvevikAlertApplication.loginUser.sessionId = "";
			}
			if (TorvevikAlertApplication.acknowledgedAlertList != null)
				TorvevikAlertApplication.acknowledgedAlertList = null;
			TorvevikAlertApplication.alertList = null;
			AlertHistoryActivity.reminderList = null;
			AlertHistoryActivity.displayReminder = null;
			// Notification cleanup happens only once AlertHistoryActivity has a
			// NotificationManager. The reminder notification is cancelled only when pushReceiver
			// reports one shown, and DELETE_ALERT is broadcast to any receivers of that action.
			if (AlertHistoryActivity.nm != null)
			{
				AlertHistoryActivity.nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);
				AlertHistoryActivity.nm.cancel(TorvevikConstants.NotificationIds.WIFI_STATUS_ALERT_ID);
				AlertHistoryActivity.nm.cancel(TorvevikConstants.NotificationIds.BATTERY_LOW);
				if (AlertHistoryActivity.pushReceiver.isReminderShown)
				{
					AlertHistoryActivity.nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
				}
				Intent i = new Intent("com.torvevik.alert.DELETE_ALERT");
				sendBroadcast(i);
			}
			try
			{
				
				// Marks this user offline on the push service; a RemoteException or any other
				// exception is logged and the teardown continues.
				TorvevikAlertApplication.iTorvevikPushClientService.setStatus(TorvevikConstants.PushService.STATUS_OFFLINE);
			}
			catch (RemoteException e)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("RemoteException in stopping Push Client Service", "AlertHistoryActivity", "CloseActivity()",
						e);
			}
			catch (Exception e)
			{
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in stopping Push Client Service", "AlertHistoryActivity", "CloseActivity()", e);
			}

			// Demo mode stops only mythread; outside demo mode the reminder, refresh and network
			// threads are stopped and the locks are released instead.
			if (TorvevikAlertApplication.settings.isDemo)
			{
				if (AlertHistoryActivity.mythread != null)
				{
					AlertHistoryActivity.mythread.setStop();
					AlertHistoryActivity.mythread.interrupt();
					AlertHistoryActivity.mythread = null;
				}
			}
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Stopping all background threads", "AlertHistoryActivity", "CloseActivity()");
			if (!TorvevikAlertApplication.settings.isDemo)
			{

				// Each thread is told to stop through its own flag and then interrupted, so a
				// thread that is sleeping or waiting wakes and sees the flag; the static reference
				// is then dropped.
				if (AlertHistoryActivity.reminderThread != null)
				{
					AlertHistoryActivity.reminderThread.setPause(true);
					AlertHistoryActivity.reminderThread.setStop(true);
					AlertHistoryActivity.reminderThread.interrupt();
					AlertHistoryActivity.reminderThread = null;
				}

				if (AlertHistoryActivity.refreshAlertListThread != null)
				{
					AlertHistoryActivity.refreshAlertListThread.setStop(true);
					AlertHistoryActivity.refreshAlertListThread.interrupt();
					AlertHistoryActivity.refreshAlertListThread = null;
				}

				if (AlertHistoryActivity.refreshNetworkThread != null)
				{
					AlertHistoryActivity.refreshNetworkThread.setStop(true);
					AlertHistoryActivity.refreshNetworkThread.interrupt();
					AlertHistoryActivity.refreshNetworkThread = null;
				}

				if (AlertHistoryActivity.refreshUnAckAlertListThread != null)
				{
					AlertHistoryActivity.refreshUnAckAlertListThread.setStop(true);
					AlertHistoryActivity.refreshUnAckAlertListThread.interrupt();
					AlertHistoryActivity.refreshUnAckAlertListThread = null;
				}

				if (AlertHistoryActivity.wifiLock != null)
				{
					// Releasing a reference-counted WifiLock that is not held throws, hence the
					// isHeld check before release.
					if (AlertHistoryActivity.wifiLock.isHeld())
					{
						AlertHistoryActivity.wifiLock.release();
					}
					AlertHistoryActivity.wifiLock = null;
				}

				// The wake lock is released only when this setting is on; with it off, the
				// reference is left untouched.
				if (TorvevikAlertApplication.settings.isWakeLockEnabled)
				{
					if (AlertHistoryActivity.mWakeLock != null && AlertHistoryActivity.mWakeLock.isHeld())
					{
						Log.d("wakelock", "Releasing power lock while logging out");
						AlertHistoryActivity.mWakeLock.release();
						AlertHistoryActivity.mWakeLock = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e("Error", "Exception while closing AlertHistoryMenu activity ");
		}
		try
		{
			if (PopupActivity.refreshAlarmThread != null)
			{
				PopupActivity.refreshAlarmThread.setStop(true);
				PopupActivity.refreshAlarmThread.interrupt();
				PopupActivity.refreshAlarmThread = null;
			}
		}
		catch (Exception e)
		{
		}
		try
		{
			// CLEAR_TOP together with SINGLE_TOP reuses an existing LoginActivity and removes the
			// screens above it instead of stacking a new one; NO_HISTORY keeps login off the back
			// stack once the user leaves it.
			Intent iLogin = new Intent(this, LoginActivity.class);
			iLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			iLogin.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			iLogin.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(iLogin);
		}
		catch (Exception e)
		{
			Log.e("Error", "Failed to log out application AlertHistoryMenu:closeActivity()");
		}
		// Calls the superclass directly, skipping this class's finish override, whose dialog
		// cleanup the stages above already did.
		super.finish();
	}
	
	/**
	 * Dismisses this screen's progress dialog and the shared MessageHandler dialog before
	 * finishing, so neither outlives the activity window.
	 */
	public void finish()
	{
		try
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (MessageHandler.dlg != null && MessageHandler.dlg.isShowing())
			{
				MessageHandler.dlg.dismiss();
				MessageHandler.dlg = null;
			}
		}
		catch (Exception e)
		{
			if (e != null)
				Log.e("Error", "Exception while finishing AlertHistoryMenu activity " + e.toString());
		}
		super.finish();
	}
	
	/**
	 * Clears any items already in the menu before handing it to the superclass.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu != null)
		{
			menu.clear();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
	{

	}

	/**
	 * Shows the logout confirmation. Confirming runs LogoutTask, and on completion the result is
	 * set to R.id.common_menu_logout and closeActivity tears everything down; the other button
	 * only closes the dialog.
	 */
	public void logoutUser()
	{
		try
		{
			if (logoutDialog != null && logoutDialog.isShowing())
			{
				logoutDialog.dismiss();
				logoutDialog = null;
			}
			logoutDialog = new Dialog(AlertHistoryMenu.this);
			logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			logoutDialog.setContentView(R.layout.dialog_logout);

			// Bound to btnLogoutNo: it dismisses the dialog without logging out.
			Button logoutOk = (Button) logoutDialog.findViewById(R.id.btnLogoutNo);
			logoutOk.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					logoutDialog.dismiss();
				}
			});

			Button logoutYes = (Button) logoutDialog.findViewById(R.id.btnLogoutYes);
			logoutYes.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						logoutDialog.dismiss();
						LogoutTask task = new LogoutTask(AlertHistoryMenu.this, false)
						{
							@Override
							protected void onPostExecute(Boolean result)
							{
								super.onPostExecute(result);
								// The progress dialog is dismissed here before closeActivity runs.
								if (AlertHistoryMenu.this.progressDialog != null && AlertHistoryMenu.this.progressDialog.isShowing())
									AlertHistoryMenu.this.progressDialog.dismiss();
								AlertHistoryMenu.this.setResult(R.id.common_menu_logout);
								AlertHistoryMenu.this.closeActivity();
							}

						};
						task.execute(new Void[] { null, null });
					}
					catch (Exception e)
					{

					}
				}
			});
			// Showing a dialog while the activity is finishing can fail with a bad window token,
			// so the dialog is shown only while the activity is alive.
			if (!logoutDialog.isShowing() && !isFinishing())
			{
				logoutDialog.show();
			}
		}
		catch(Exception e)
		{
			if(torvevikLogger!=null)
				torvevikLogger.writeErrorLog("Error occured while displaying log out dialog", "AlertHistoryMenu", "logoutUser()", e);
		}
	}

	/**
	 * Either answer records the choice in isUnassignedAllBeds and then opens the normal logout
	 * confirmation, so logout still needs a second confirm.
	 */
	public void displayUnassignPopup()
	{
		try
		{
			if (unassignDialog != null && unassignDialog.isShowing())
			{
				unassignDialog.dismiss();
				unassignDialog = null;
			}
			unassignDialog = new Dialog(AlertHistoryMenu.this);
			unassignDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			unassignDialog.setContentView(R.layout.dialog_unassign_all);
			Button btnUnassignAllBedsNo = (Button) unassignDialog.findViewById(R.id.btnUnassignAllBedsNo);
			btnUnassignAllBedsNo.setOnClickListener(new OnClickListener()
			{

				public void onClick(View v)
				{
					unassignDialog.dismiss();
					isUnassignedAllBeds = false;
					logoutUser();
				}
			});
			Button btnUnassignAllBedsYes = (Button) unassignDialog.findViewById(R.id.btnLogoutUnassignAllBedsYes);
			btnUnassignAllBedsYes.setOnClickListener(new OnClickListener()
			{

				public void onClick(View v)
				{
					unassignDialog.dismiss();
					isUnassignedAllBeds = true;
					logoutUser();
				}
			});
			if (!isFinishing())
				unassignDialog.show();
		}
		catch(Exception e)
		{
			if(torvevikLogger!=null)
				torvevikLogger.writeErrorLog("Error occured while displaying de assignment dialog", "AlertHistoryMenu", "displayUnassignPopup()", e);
		}
	}
	
	/**
	 * Shown when forwarding is disabled outside demo mode; it reuses the login message layout to
	 * show the forwarding_disabled string.
	 */
	public void showForwardingMessage()
	{
		try
		{
			if (messageDialog != null && messageDialog.isShowing())
			{
				messageDialog.dismiss();
				messageDialog = null;
			}
			messageDialog = new Dialog(AlertHistoryMenu.this);
			messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			messageDialog.setContentView(R.layout.dialog_login_message);
			TextView txtMessage = (TextView) messageDialog.findViewById(R.id.txtMessage);
			txtMessage.setText(getResources().getString(R.string.forwarding_disabled));
			Button btnLoginOK = (Button) messageDialog.findViewById(R.id.messageOk);
			btnLoginOK.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{

		            messageDialog.dismiss();
		            
				}
			});
			if (!isFinishing())
				messageDialog.show();
		}
		catch(Exception e)
		{
			if(torvevikLogger!=null)
				torvevikLogger.writeErrorLog("Error occured while displaying forward dialog", "AlertHistoryMenu", "showForwardingMessage()", e);
		}
	}
	
	/**
	 * Back on this screen asks to log out instead of leaving. Unlike the logout item, this path
	 * never offers the unassign popup.
	 */
	public void onBackPressed()
	{
		logoutUser();
	}

	/**
	 * closeActivity nulls wifiReceiver after unregistering it, so this skips a second unregister
	 * when both run.
	 */
	public void onDestroy()
	{
		try
		{
			if (wifiReceiver != null)
			{
				unregisterReceiver(wifiReceiver);
				wifiReceiver = null;
			}
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}
	
	/**
	 * Maps the two custom actions to the status dot's colour, WiFiON to green and WiFiOFF to red;
	 * any other action leaves the dot unchanged.
	 */
	public class WiFiStateReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				if (intent.getAction().equals("com.torvevik.alert.WiFiON"))
				{
					imgStatus.setImageResource(R.drawable.green_dot);
				}
				else if (intent.getAction().equals("com.torvevik.alert.WiFiOFF"))
				{
					imgStatus.setImageResource(R.drawable.red_dot);
				}

			}
			catch (Exception e)
			{
			}
		}
	}
}
