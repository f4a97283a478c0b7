package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.ReminderService;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.MessageHandler;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AlertHistoryActivity
extends MainActivity
implements AdapterView.OnItemClickListener,
MediaPlayer.OnCompletionListener
{
	
	/**
	 * A public instance of the {@link PowerManager.WakeLock}
	 */
	public static PowerManager.WakeLock mWakeLock;

	public static NotificationManager nm;

	/**
	 * {@link WifiManager.WifiLock}
	 */
	public static WifiManager.WifiLock wifiLock;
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
	 * A public list of shown alert reminders
	 */
	public static ArrayList<Integer> displayReminder = new ArrayList<Integer>();
	
	/**
	 * An instance of the {@link PushReceiver}
	 */
	public static PushReceiver pushReceiver = null;
	
	/**
	 * An instance of the {@link RefreshAlertListThread} service.
	 */
	public static RefreshAlertListThread refreshAlertListThread = null;
	
	public static ReminderService reminderThread = null;

	/**
	 * A static instance of the {@link AlertInfo} clicked by user.
	 */
	public static AlertInfo selectedAlert = null;
	
	public static boolean ispopup=false;
	public static boolean isnotification=false;
	
	/**
	 * A static instance of the {@link RefreshNetworkThread} service.
	 */
	public static RefreshNetworkThread refreshNetworkThread = null;
	
	/**
	 * An instance of the {@link RefreshUnAckAlertListThread} service.
	 */
	public static RefreshUnAckAlertListThread refreshUnAckAlertListThread = null;
	
	/**
	 * An instance of the {@link MyNetworkMonitor} class
	 */
	public static MyNetworkMonitor wifiMonitor = null;
	
	public static CountDownTimer autoLogoutTimer = null;; 	
	
	
	
	public static WiFiStatusReceiver  wifiReceiver = null;
	
	public static  boolean showPatientHistory = false;
	
	/**
	 * A static variable which will hold string value of current bed name,
	 * whose PatientHistory this activity has to show.
	 */
	public static String bedName = "";
	
	private AlertInfo firstreminderAlert=null;
	
	/**
	 *  An instance of {@link AlertDialog alert}.
	 */
	private AlertDialog alert = null;
	private int batteryLevel = -1;
	private boolean isBattaryLevelShown = false;
	private Intent batteryStatus = null;
	private BroadcastReceiver batteryLevelReceiver = null;
	/**
	 * An instance of {@link AlertInfo}.
	 */
	public AlertInfo myAlert =null;
	
	private Dialog messageDialog = null;
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Existing items are removed before super prepares the menu.
		menu.clear();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		super.onActivityResult(requestCode, resultCode, data);
		TorvevikAlertApplication.settings.isNetworkError=false;
		// Branches on resultCode, not requestCode. 10 and 1000 close the screen, 100 clears popup
		// state, 199 logs out and then closes, and 1110 only clears the network error.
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
			TorvevikAlertApplication.torvevikLogger.writeInfoLog("Forwarding Confirmed. Logging out from Application", "AlertHistoryActivity", "onActivityResult()");
			new LogoutTask(this, false){
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// The progress dialog is dismissed before closeActivity, so no window outlives
					// the activity.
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
	public void onClick(DialogInterface dialog, int which) 
	{
		try {

			// Logout proceeds only when no network or server error popup is pending. Otherwise the
			// click just dismisses it and clears the flags so the next error can show a popup.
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

	@Override
	protected void onNewIntent(Intent intent)
	{
		try
		{
			// Intents without an action go straight to super; the equals calls below would throw
			// on null.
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
			// The auto-logout dialog is shown at most once (logoutDialog still null) and only with
			// a nonzero logout time. The timer is stopped first so it cannot fire under the
			// dialog.
			if((TorvevikAlertApplication.loginUser.isAutoLogout)&&(logoutDialog == null)&&(TorvevikAlertApplication.settings.logoutTime != 0))
			{
				stopAutoLogoutTimer();
				showLogoutDialog();
			}
		}
		else if(intent.getAction().equals("com.torvevik.alert.BATTERY_LOW"))
		{
			// When a reminder is already showing, the shown-reminder list is emptied and its
			// notification removed before myReminder runs again.
			if(pushReceiver.isReminderShown==true){
				displayReminder=null;
				displayReminder = new ArrayList<Integer>();
			Intent i = new Intent("com.torvevik.alert.DELETE_ALERT");
			sendBroadcast(i);
			nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
			
			}
			myReminder();
			
			try{
			
				if(TorvevikAlertApplication.alertList!=null){
			alertHistoryView.setAdapter(new AlertHistoryAdapter(TorvevikAlertApplication.alertList));}}catch(Exception e){}
		} 
		
		}catch (Exception e) {
			// Any failure in the branches above is only logged, and super.onNewIntent still runs.
			Log.e("Error", "Error in AlertHistoryActivity:onNewIntent()");
			
		}
		super.onNewIntent(intent);
	}
	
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
			// finish() ends the activity only through closeActivity, which calls super.finish.
			// Without an open logout dialog it only dismisses dialogs and releases locks.
			if(logoutDialog !=null)
			{
				closeActivity();
			}
			
			releaseFull();
			// The battery receiver is unregistered only here, not in closeActivity.
			if(batteryLevelReceiver != null)
			unregisterReceiver(batteryLevelReceiver);
		}
		catch (Exception ex){
			if(ex != null){
				Log.e("Error", "Error in AlertHistoryActivity:finish() "+ex.toString());
			}
		}
		
		
	}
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
			 unregisterReceiver(wifiReceiver);}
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
			// Clearing the shared lists makes the next session start empty. A null displayReminder
			// also disables myReminder.
			TorvevikAlertApplication.alertList = null;
			alertListAdapter = null;
			reminderList =null;
			displayReminder =null;
			
		}
		catch (Exception ex){}
		
		// Closing from patient history only resets the bed name. The push receiver, locks and
		// background threads stay running.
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
				Intent  i = new Intent("com.torvevik.alert.DELETE_ALERT");
				sendBroadcast(i);
				
			}if(pushReceiver != null)
			{
				Log.d("Notification", "Notification receiver is stopped. AlertHistoryActivity:closeActivity()");
				unregisterReceiver(pushReceiver);
				pushReceiver = null;
			}
			// The push service is told the client is offline only after the receiver is
			// unregistered.
			TorvevikAlertApplication.iTorvevikPushClientService.setStatus(""+TorvevikConstants.PushService.STATUS_OFFLINE);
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
			if(wifiLock != null)
			{
				if(wifiLock.isHeld())
					
					wifiLock.release();
					// Reset to null whether or not the lock was held.
					wifiLock = null;
			}
			// The wake lock is released here only when wake locks are enabled in settings.
			if(TorvevikAlertApplication.settings.isWakeLockEnabled)
			{
				if(mWakeLock != null)
					mWakeLock.release();
					mWakeLock = null;
			}
			
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Stopping all background threads", "AlertHistoryActivity", "CloseActivity()");
			if(reminderThread != null)
			{
				// Pause and stop flags are set before interrupt, so a thread woken from a sleep or
				// wait sees them and exits.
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
			// The Wi-Fi monitor is unregistered only when OS Wi-Fi intents are enabled (value 1).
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

	
	public void myReminder(){
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Updating reminders ", "RefreshAlertListThread","run()");
		// Reminder details open only while the reminder list exists and no popup is up;
		// closeActivity sets displayReminder to null, which stops this.
		boolean check=(displayReminder!=null)&(!ispopup);
		if(check){
			myAlert =firstreminderAlert;
			if(myAlert != null && !myAlert.isRead())
			{
				new Thread("Update Alert Status")
				{	@Override
					public void run()
						{
					myAlert.isStatusUpdatedToServer = false;
					 new UpdateAlertStatusTask("RECEIVED AT MOBILE",myAlert.alertId).execute(new Void[]{null,null});
					myAlert.alertStatus = "RECEIVED AT MOBILE";
						}
				}.start();
			}
			// An empty reason means the detail has not been loaded, so it is fetched from the
			// server before the detail screen opens.
			if(myAlert.alertReason.equals(""))
			{
				new AsyncTask<Void, Void, AlertInfo>()
				{
					@SuppressWarnings("deprecation")
					@Override
					protected void onPreExecute()
					{ 
						showDialog(100);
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
						// The detail screen opens only if the progress dialog is still up; once
						// finish or closeActivity has dismissed it, the result is dropped.
						if(progressDialog != null && progressDialog.isShowing())
						{
							dismissDialog(100);
							// A null alertList means the session was closed while the request ran.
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
	
	
	private void batteryLevel() {
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Battery check started", "AlertHistoryActivty", "batteryLevel()");
		try
	    {
	        batteryLevelReceiver = new BroadcastReceiver() {
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            
	            
	            int rawlevel = intent.getIntExtra("level", -1);
	                int scale = intent.getIntExtra("scale", -1);
	                
	                if(rawlevel >= 0 && scale > 0)
	                {
	                            // Integer percent from the sticky extras, e.g. level 45 of scale
	                            // 50 gives 90; the division truncates, so 199 of 200 gives 99. If
	                            // either extra is missing, the previous reading is kept.
	                            batteryLevel = (rawlevel * 100) / scale;
	                }
	            // Flag flips once when the level falls to the configured threshold or below, and
	            // flips back only when it rises above it, so each crossing is seen once.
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
	        // Registering for the sticky ACTION_BATTERY_CHANGED also returns the last battery
	        // broadcast at once.
	        batteryStatus = registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	    }
	    catch (Exception e) {
	    	TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in battery level", "AlertHistoryActivity", "batteryLevel()", e);
	    }
	}
	
	/**
	 * Synchronized with releaseFull, which the timeout task calls from its own Timer thread.
	 */
	private synchronized void acquireFull()
	{
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Power lock acquired", "AlertHistoryActivity", "acquireFull()");
		PowerManager mPm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A dim screen lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, not just
		// keeps it on.
		int flags = PowerManager.SCREEN_DIM_WAKE_LOCK;
		flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
		try
		{
			mWakeLock = mPm.newWakeLock(flags, "AlertHistory.full");
			// Reference counted, so each acquire needs its own release; releaseFull releases once
			// and then drops the reference.
			mWakeLock.setReferenceCounted(true);
			mWakeLock.acquire();
			Log.d("wakelock", "Power lock acquired AlertHistoryActivity:acquireFull()");
		}
		catch(Exception e){
			Log.e("wakelock", "Exception while aquiring wake lock in AlertHistory.");
		}
		try 
		{
			KeyguardManager mKG = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock mKgLock = mKG.newKeyguardLock("TAG");
			mKgLock.disableKeyguard();
		}
		catch (Exception e) 
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in acquiring lock", "AlertHistoryActivity", "AcquireFull()", e);
		}
		handleTimeout();
	}
	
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
		// screenTime is in seconds, so 30 schedules the release after 30000 ms. The task cancels
		// its own Timer, so the timer thread ends after this single run.
		timer.schedule(task, (TorvevikAlertApplication.settings.screenTime * 1000));
	}
	
	public synchronized void releaseFull()
	{
		TorvevikAlertApplication.torvevikLogger.writeDebugLog("Releasing power lock", "AlertHistoryActivity", "releaseFull()");
		// Checking isHeld avoids releasing an already released counted lock, which throws.
		if ((mWakeLock != null) && (mWakeLock.isHeld()))
		{
			try
			{
				mWakeLock.release();
				Log.d("wakelock", "Powerlock released AlertHistoryActivity :releaseFull()");
			}
			catch(Exception e){
				Log.e("wakelock", "Exception while releasing wake lock in AlertHistory");
			}
			// Cleared so later calls from finish or the timer do nothing.
			mWakeLock = null;
		}
	}
		
	/**
	 * Method which will prepare appropriate message for message dialog and show it
	 * @param message String representing message that has to shown by this method
	 */
	public void showMessageDialog(String message)
	{
		// Only one message dialog exists at a time; an open one is dismissed before a new one is
		// built.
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
		// Showing a dialog on a finishing activity would fail to attach its window, so it is only
		// shown while the activity is alive.
		if(!isFinishing())
		{
			messageDialog.show();
		}
	}

}
