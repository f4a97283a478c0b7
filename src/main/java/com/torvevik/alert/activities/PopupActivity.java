/*
 * Shows a popup for either a new alarm or a reminder, chosen by whether the static reminder text
 * is empty and the new-alert flag is set, and sends the View and Cancel taps on to a detail,
 * history or login screen. onCreate copies any reminder extras into shared static fields, then
 * runs initUI, initParams, the refresh-thread check and the inactivity timer in that order,
 * because each later step reads views or flags that the earlier ones set. Three inner threads work
 * on the activity's statics: one closes a reminder popup when a new alarm arrives, one checks
 * every ten seconds for the no-interaction limit, and one repeats a sound broadcast every three
 * seconds while the logout dialog is up. resetParams clears the shared flags, timer and thread
 * when either button is tapped.
 */
package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.util.TorvevikAlertUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PopupActivity extends MainActivity {
	/**
	 * Read at the end of onResume; when true the popup finishes as soon as it resumes. onCreate
	 * clears it so a fresh instance is not closed at once.
	 */
	public static boolean close = false;
	public static boolean isNewAlert = false;
	public static boolean isReminderAlert = false;
	/**
	 * Held as a decimal string and turned into a color with Integer.parseInt. A non-numeric value
	 * throws NumberFormatException, which initParams and onResume catch and log.
	 */
	public static String alertColor = "";
	/**
	 * Empty selects the new-alert layout and a non-empty value selects the reminder layout.
	 * onResume sets it back to empty after it shows a reminder.
	 */
	public static String remiderText = "";
	public static String alertTime;
	public static boolean checkReminderAlert = false;
	/**
	 * Tick count copied from the no-interaction thread just before showDialog, which turns it into
	 * minutes added to the timeout.
	 */
	public static int finalTime;
	public static AlertInfo reminderAlert = null;
	public static boolean isViewPressed = false;

	private Button viewButton = null;
	private Button cancelButton = null;
	private LinearLayout linearLayout = null;
	public static int alertLevel = 0;
	/**
	 * Compared against the configured NoUINotificationCount limit. The timer is scheduled only
	 * when this is exactly 1, and both resetParams and showDialog set it back to 0.
	 */
	public static int noUINotificationCount = 0;

	public static boolean isCancelPressed = false;
	private int alertCountNumber = 0;
	public static int alertLevelNumber = 0;
	/**
	 * Level drawn when the popup was built. onResume repaints the header only when the current
	 * level is lower, e.g. built at 3, now 1 gives a repaint.
	 */
	public static int compareLevel = -1;
	private Timer timer = null;

	private LinearLayout llAlertLevel = null;
	private TextView alertLevelText = null;
	private TextView message = null;
	private TextView unit = null;
	private TextView bed = null;
	private TextView patientName = null;
	private TextView time = null;


	/**
	 * When this and isReminderAlert are both true, the refresh thread closes the reminder popup.
	 */
	public static boolean isNewAlarmReceived = false;
	public static RefreshNewAlarmThread refreshAlarmThread = null;
	private RefreshNoUserInteractionThread refreshNoUserInteractionThread = null;
	private PlayRingtoneThread playRingtoneThread = null;
	/**
	 * requestWindowFeature has to run before setContentView. Only the views of the chosen layout
	 * are looked up, so the other layout's fields stay null, and later code reads them only under
	 * the same new-alert or reminder test.
	 */
	public void initUI()
	{
		try
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			if (remiderText.equalsIgnoreCase("") && isNewAlert)
			{
				setContentView(R.layout.screen_pop_up);
				llAlertLevel = (LinearLayout) findViewById(R.id.llAlertNumber);
				alertLevelText = (TextView) findViewById(R.id.txtAlertNumber);
			}
			else
			{
				setContentView(R.layout.screen_reminder_pop_up);
				unit = (TextView) findViewById(R.id.txtUnitValue);
				bed = (TextView) findViewById(R.id.txtBedValue);
				patientName = (TextView) findViewById(R.id.txtPatientNameValue);
				time = (TextView) findViewById(R.id.txtTimeValue);
			}
			viewButton = (Button) findViewById(R.id.btnView);
			cancelButton = (Button) findViewById(R.id.btnCancel);
			linearLayout = (LinearLayout) findViewById(R.id.popLinerLayout);
			message = (TextView) findViewById(R.id.lblMessage);
		}
		catch (Exception e)
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in alarm history while loading UI elements", "PopupActivity", "initUI()", e);
		}
	}

	public void initParams()
	{
		try
		{
			isViewPressed = false;
			// Header color and level text exist only in the new-alert layout, so they are set only
			// here.
			if (remiderText.equalsIgnoreCase("") && isNewAlert)
			{
				llAlertLevel.setBackgroundColor(Integer.parseInt(alertColor));
				alertLevelText.setText("Alarm Level " + alertLevelNumber);
				compareLevel = alertLevelNumber;
			}
			AlertHistoryActivity.isAlertVisible = true;
			// Defaults to 0 when the extra is missing; onResume adds the count to the message only
			// when it is above 1.
			alertCountNumber = this.getIntent().getIntExtra("alertCount", 0);
		}
		catch (Exception e)
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured in alarm history while setting parameters", "PopupActivity", "initParams()", e);
		}
	}

	/**
	 * A new-alert popup stops any running refresh thread. A reminder popup starts a fresh one so
	 * that a later new alarm can close it.
	 */
	public void checkRefreshAlarmThread(){
		try{
			if (remiderText.equalsIgnoreCase("") && isNewAlert){
				
				stopRefreshAlarmThread();
				
			}else{
				
				startRefreshAlarmThread();
				
			}
		}catch(Exception e){
			Log.e("Error", "Error occured while starting thread PopupActivity:checkRefreshAlarmThread() " + e);
		}
	}
	
	public void startRefreshAlarmThread(){
		try{
			// Stopping first keeps only one refresh thread held in the static field.
			stopRefreshAlarmThread();
			refreshAlarmThread = new RefreshNewAlarmThread();
			refreshAlarmThread.start();
		}catch(Exception e){
			Log.e("Error", "Error occured while starting thread PopupActivity:startRefreshAlarmThread() " + e);
		}
	}
	
	public void stopRefreshAlarmThread(){
		try{
			if(refreshAlarmThread!=null){		    	
				 // The stop flag ends the loop, and interrupt wakes the thread if it is blocked.
				 // The reference is then dropped so the next start creates a new thread.
				 refreshAlarmThread.setStop(true);
				 refreshAlarmThread.interrupt();
				 refreshAlarmThread = null;				 
		    }
		}catch(Exception e){
			Log.e("Error", "Error occured while starting thread PopupActivity:stopRefreshAlarmThread() " + e);
		}
	}
	
	/**
	 * Outside demo mode, and only when noUINotificationCount is exactly 1, this runs one task
	 * after NoUITimeout minutes, e.g. 2 gives 2 × 60 × 1000 = 120000 ms. At the limit the task
	 * broadcasts the sound and restarts the watcher thread; below it, the task starts the watcher
	 * only if none is running.
	 */
	public void startNoNotificationTimer()
	{
		try
		{
			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					if (noUINotificationCount >= TorvevikAlertApplication.settings.NoUINotificationCount)
					{
						Intent batterySoundIntent = new Intent();
						batterySoundIntent.setAction("com.torvevik.alert.BATTERY_SOUND");
						getApplicationContext().sendBroadcast(batterySoundIntent);	
						startNoUIInteractionThread();
						
					}
					else if(refreshNoUserInteractionThread == null)
					{
						startNoUIInteractionThread();
					}
				}
			};

			timer = new Timer();
			if (!TorvevikAlertApplication.settings.isDemo && noUINotificationCount == 1)
				timer.schedule(timerTask, TorvevikAlertApplication.settings.NoUITimeout * 60 * 1000);
		}
		catch (Exception e)
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while starting no notification thread", "PopupActivity", "startNoNotificationTimer()", e);
		}
	}

	public void startNoUIInteractionThread(){
		try{
			// Any earlier watcher is stopped first, so a restart always begins counting from a new
			// thread.
			stopNoUIInteractionThread();
			refreshNoUserInteractionThread = new RefreshNoUserInteractionThread();
			refreshNoUserInteractionThread.start();
		}catch(Exception e){
			Log.e("Error", "Error occured while starting thread PopupActivity:startNoUIInteractionThread() " + e);
		}
	}
	
	public void stopNoUIInteractionThread(){
		try{
			if(refreshNoUserInteractionThread!=null){		    	
				refreshNoUserInteractionThread.setStop(true);
				refreshNoUserInteractionThread.interrupt();
				refreshNoUserInteractionThread = null;				 
		    }
		}catch(Exception e){
			Log.e("Error", "Error occured while starting thread PopupActivity:stopNoUIInteractionThread() " + e);
		}
	}

	/**
	 * Both buttons call this before finishing. It cancels the inactivity timer, stops the watcher,
	 * clears the new-alert and reminder flags and count, closes notifications, and broadcasts the
	 * delete-alert action.
	 */
	public void resetParams(){
		try{
			isNewAlarmReceived = false;
			AlertHistoryActivity.popUpIntent = null;
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			} 
			stopNoUIInteractionThread();
			AlertHistoryActivity.isAlertVisible = false;
			AlertHistoryActivity.ispopup = true;
			noUINotificationCount = 0;
			isNewAlert = false;
			isReminderAlert = false;
			AlertHistoryActivity.closeNotoficationManager();
			stopNoUIInteractionThread();
			Intent intent = new Intent();
			intent.setAction("com.torvevik.alert.DELETE_ALERT");
			if (intent != null)
				sendBroadcast(intent);
		}catch(Exception e){
			Log.e("Error", "Error occured while resetting parameters on cancel or view of an alarm or reminder " + e);
		}
	}
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		try
		{
			// A reminder's popup shows the alert its own intent carries, whatever later reminders
			// have set in the statics since.
			if (getIntent().hasExtra("reminderAlert"))
			{
				reminderAlert = (AlertInfo) getIntent().getSerializableExtra("reminderAlert");
				remiderText = getIntent().getStringExtra("remiderText");
				alertTime = getIntent().getStringExtra("alertTime");
				alertColor = reminderAlert.setting.alertColor + "";
				isNewAlert = false;
			}
			
			// initUI picks the layout from the flags as they stand here. The flags are only
			// rewritten further down, after the timer has started.
			initUI();
			initParams();
			checkRefreshAlarmThread();
			startNoNotificationTimer();
			
			close = false;
			// Records which kind of popup this instance is. The buttons and onResume read these
			// flags.
			if (remiderText.equalsIgnoreCase(""))
			{
				isNewAlert = true;
				checkReminderAlert = false;
			}
			else
			{
				isReminderAlert = true;
				checkReminderAlert = true;
			}

			viewButton.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View view)
				{
					try
					{
						// With an empty session after a logout, the login screen is opened first,
						// and the handler still goes on to reset and finish the popup.
						if (TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("") && AlertHistoryActivity.isLogout)
						{
							try
							{
								Intent loginActivityIntent = new Intent(PopupActivity.this, LoginActivity.class);
								loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(loginActivityIntent);
							}
							catch (Exception e)
							{
							}
						}

						AlertHistoryActivity.mynotification = true;
						Intent intent = null;
						// The detail screen is used only when the setting is on and this is a new
						// alert. Demo mode picks the alert by the index in the extra; outside demo
						// mode an empty session leaves intent null, so nothing is started but the
						// popup still resets and closes.
						if (TorvevikAlertApplication.settings.showAlertDetailOnNewAlert && isNewAlert)
						{
							if (TorvevikAlertApplication.settings.isDemo)
							{
								int id = (Integer) PopupActivity.this.getIntent().getExtras().get("demoPopupAlertColorId");
								AlertHistoryActivity.selectedAlert = LoginActivity.demoPopupAlertList.get(id);
								intent = new Intent(PopupActivity.this, AlertDetailActivity.class);
							}
							else if (!TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase(""))
								intent = new Intent(PopupActivity.this, AlertDetailActivity.class);
						}
						else
						{
							AlertHistoryActivity.refreshScreen = true;
							// A new alert viewed before any reminder has no reminderAlert, and the
							// patient history choice is kept.
							if (reminderAlert != null && !reminderAlert.patient.bedName.equalsIgnoreCase("" + AlertHistoryActivity.bedName))
								AlertHistoryActivity.showPatientHistory = false;
							intent = new Intent(PopupActivity.this, AlertHistoryActivity.class);
						}

						if (intent != null)
						{
							// The activity is started from the application context, and Android
							// requires FLAG_ACTIVITY_NEW_TASK when starting from a non-activity
							// context.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction("com.torvevik.alert.VIEW_ALERT");
						}
						// This must come before resetParams, which clears isNewAlert.
						if (isNewAlert)
							isViewPressed = true;
						
						resetParams();
						if (intent != null)
							getApplicationContext().startActivity(intent);
						PopupActivity.this.finish();
					}
					catch (Exception e)
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception when pop up is viewed", "PopupActivity", "onCreate()", e);
					}
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						// Tells the history screen that the popup was dismissed and drops any
						// queued reminders before the shared reset.
						AlertHistoryActivity.isPopUpCancelPressed = true;
						AlertHistoryActivity.displayReminder.clear();
						AlertHistoryActivity.isnotification = true;
						AlertHistoryActivity.mynotification = false;
						resetParams();
						finish();
					}
					catch (Exception e)
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in cancellation of pop up", "PopupActivity", "onCreate()", e);
					}
				}
			});
		}
		catch (Exception e)
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in loading pop up", "PopupActivity", "onCreate()", e);
		}
	}


	/**
	 * Runs on the UI thread when posted by the watcher thread. It stops the watcher so it stops
	 * posting, adds the counted ticks to the timeout, arms a logout countdown, starts the
	 * repeating sound and shows the dialog.
	 */
	public void showDialog()
	{
		try
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			Timer timer2 = new Timer();
			stopNoUIInteractionThread();
			
			
							// Extend the no-UI timeout by the ticks counted so far, scaled down
							if (finalTime >= 6)
								finalTime = finalTime / 6;

							// Worked case: 14 ticks become 14 / 6 = 2, so NoUITimeout grows by 2;
							// 4 ticks stay 4 and add 4; 0 adds nothing.
							if (finalTime >= 1) 
							{   
								TorvevikAlertApplication.settings.NoUITimeout = TorvevikAlertApplication.settings.NoUITimeout + finalTime;
								finalTime = 0;
								
							}
							noUINotificationCount = 0;
						
			
			dialogBuilder.setTitle("Logout Confirmation");
			
			// Runs on timer2's thread if Cancel is not tapped in time. It logs out the session,
			// stops the sound, marks the app as logged out and closes the popup.
			TimerTask countDownTask = new TimerTask()
			{
				@Override
				public void run()
				{
					try
					{
						if (TorvevikAlertApplication.torvevikLogger != null)
							TorvevikAlertApplication.torvevikLogger.writeInfoLog("Logout due to No User Interaction as NoUINotificationCount is: " + TorvevikAlertApplication.settings.NoUINotificationCount + " In time: " + TorvevikAlertApplication.settings.NoUITimeout + " seconds", "PopupActivity", "run()");

						AlertHistoryActivity.closeNotoficationManager();
						WSClient client = new WSClient(getApplicationContext());
						client.doLogoutUserSession(null, null);
						if (playRingtoneThread != null)
							playRingtoneThread.setStop(true);
						AlertHistoryActivity.isLogout = true;
						timer2.cancel();
						finish();
					}
					catch (Exception e)
					{
						if (e != null)
							Log.e("Error", "Error while logging out of an applicaion " + e.getMessage());
					}
				}
			};
			// The dialog timeout is in seconds, hence the multiplication by 1000.
			timer2.schedule(countDownTask, TorvevikAlertApplication.settings.noUIDialogTimeout*1000);
			
			// Because the dialog is not cancelable, Cancel is the only way to dismiss it. Cancel
			// stops the inactivity timer, the sound and the logout countdown, so the session stays
			// open.
			dialogBuilder.setMessage("VAM session will be logged out due to inactivity, Click Cancel to stay logged In").setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					try
					{
						
						if( timer!=null ){
							
							timer.cancel();
							timer = null;
						} 
						if (playRingtoneThread != null)
							playRingtoneThread.setStop(true);
						if(timer2!=null)
							timer2.cancel();
												
					}
					catch (Exception e)
					{
						TorvevikAlertUtils.saveException(PopupActivity.this, "", "  Android", " Clicked on No on logout dialog : " + e);
					}

					dialog.cancel();
				}
			});

			AlertDialog alertDialog = dialogBuilder.create();
			playRingtoneThread = new PlayRingtoneThread();
			playRingtoneThread.start();
			if (!isFinishing())
				alertDialog.show();
		}
		catch (Exception e)
		{
			Log.e("Error", "Error occured while showing log out message due to inactivity " + e);
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		Log.d("popup", "onFinish()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // The back key is not passed to the superclass, so its back handling is skipped while the
	    // popup is shown.
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    	return false;
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		try
		{
			AlertHistoryActivity.popUpIntent = null;
			message = (TextView) findViewById(R.id.lblMessage);
			// For a new alert the container is emptied and the message added back. An example
			// count of 3 gives the string resource followed by " (3)".
			if (remiderText.equalsIgnoreCase("") && isNewAlert)
			{
				linearLayout.removeAllViews();
				if (alertCountNumber > 1)
				{
					message.setText(getResources().getString(R.string.screen_pop_up_lblMessage) + " (" + alertCountNumber + ")");
				}
				if (compareLevel > alertLevelNumber)
				{
					llAlertLevel.setBackgroundColor(Integer.parseInt(alertColor));
					alertLevelText.setText("Alarm Level " + alertLevelNumber);
				}
				linearLayout.addView(message);
				isNewAlert = true;
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing New Alert Pop up", "PopupActivity", "onResume()");
			}
			else if (!remiderText.equalsIgnoreCase("") && isReminderAlert)
			{
				// In demo mode the shown time is rebuilt from the alert's own time field.
				if (TorvevikAlertApplication.settings.isDemo)
					alertTime = "" + TorvevikAlertUtils.newDateFormat(reminderAlert.time);

				unit.setText(reminderAlert.patient.unitName);
				bed.setText(reminderAlert.patient.bedName);
				patientName.setText(reminderAlert.patient.patientName);
				time.setText("" + alertTime);
				unit.setTextColor(Integer.parseInt(alertColor));
				bed.setTextColor(Integer.parseInt(alertColor));
				patientName.setTextColor(Integer.parseInt(alertColor));
				time.setTextColor(Integer.parseInt(alertColor));
				message.setTextColor(Integer.parseInt(alertColor));
				message.setText("Reminder From Vocera");					
				// Clearing the text after display means the next popup is a new-alert popup unless
				// its intent carries reminder extras.
				remiderText = "";
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Showing Reminder Pop up", "PopupActivity", "onResume()");
			}
		}
		catch (NumberFormatException nfe)
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("NumberFormatExcepton while displaying pop up", "PopupActivity", "onResume()", nfe);
		}
		catch (Exception e)
		{
			if (TorvevikAlertApplication.torvevikLogger != null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Excepton while displaying pop up", "PopupActivity", "onResume()", e);
		}

		if (close == true)
			finish();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
		{
			// Removes the logout and exit items, then clears the menu, so the popup shows no
			// options.
			menu.removeItem(R.id.common_menu_logout);
			menu.removeItem(R.id.common_menu_exit);
			menu.clear();
		}
		catch (Exception e)
		{
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called from the refresh thread, not the UI thread. It stops that thread's loop before
	 * finishing the popup.
	 */
	public void closePopupActivity(){
		Log.d("nalarm", "Closing PopupActivity");
		try{
			stopRefreshAlarmThread();
		}catch (Exception e) {}
		finish();
	}

	
	
	/**
	 * Loops while not stopped, reading the static flags. When a new alarm arrives during a
	 * reminder, it clears the flag, stops itself and closes the popup.
	 */
	public class RefreshNewAlarmThread extends Thread
	{
		/**
		 * Both flags are volatile because the UI thread sets them while this loop reads them.
		 */
		private volatile boolean isStop = false;
		private volatile boolean isPause = false;
		

		public RefreshNewAlarmThread()
		{
			super("RefreshNewAlarmTread");
			isPause = false;
			isStop = false;
		}

		public void setStop(boolean isStop)
		{
			this.isStop = isStop;
		}

		public boolean getStop()
		{
			return isStop;
		}

		public void setPause(boolean isPause)
		{
			this.isPause = isPause;
		}

		public boolean getPause()
		{
			return isPause;
		}
		@Override
		public void run(){
			try{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("RefreshNewAlarmTread is started", "RefreshNewAlarmTread", "run()");
				while(!isStop){
					if(!isPause){
						try{
							if(isNewAlarmReceived && isReminderAlert){
								isNewAlarmReceived = false;
								isPause = true;
								isStop = true;
								closePopupActivity();
							}

						}catch(Exception e){
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while running refreshNewAlarmThread ", "RefreshNewAlarmTread", "run()",e);
						}
					}
				}
			}catch(Exception e){
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in running refreshNewAlarmThread ", "RefreshNewAlarmTread", "run()",e);
			}
		}
		

	}
	
	/**
	 * The thread is started when user activity is not performed in pop up windows. Here timer runs for every 10 seconds and counts till the noUI timeout occurs
	 *
	 */
	public class RefreshNoUserInteractionThread extends Thread{
		private volatile boolean isStop = false;
		/**
		 * Starts at 1 and is incremented before each check, so on the third pass it is 4. That
		 * value becomes finalTime.
		 */
		private int count = 1 ;

		public RefreshNoUserInteractionThread(){
			super("RefreshNoUserInteractionThread");
			try{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("NoUserInteractionThread started", "RefreshNoUserInteractionThread", "setPause()");
			}catch(Exception e){
			}
		}

		public void setStop(boolean  isStop) {
			try{
				this.isStop = isStop;
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("NoUserInteractionThread stoped=" + isStop, "RefreshNoUserInteractionThread", "isStop()");
			}catch(Exception e){
			}
		}

		@Override
		public void run() {
			


			while(!isStop){
				try{
					count++;
					// Once the limit is reached, each pass posts the sound and dialog to the UI
					// thread. showDialog then stops this thread.
					if (noUINotificationCount >= TorvevikAlertApplication.settings.NoUINotificationCount){
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									Intent batterySoundIntent = new Intent();
									batterySoundIntent.setAction("com.torvevik.alert.BATTERY_SOUND");
									getApplicationContext().sendBroadcast(batterySoundIntent);
									


									finalTime = count;
									showDialog();
								}
								catch (Exception e)
								{
									TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in sending Battery sound intent", "RefreshNoUserInteractionThread", "run()",e);
								}
							}
						});
					}
				}catch(Exception e){
					try {
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in RefreshNoUserInteractionThread", "RefreshNoUserInteractionThread", "run()");
					} catch (Exception ex) {
						Log.e("Error", " Error in RefreshNoUserInteractionThread "+ex.getMessage());
						// If even logging fails, the loop ends rather than repeating the failure.
						break;
					}
				}

				try {
					// An interrupt from stopNoUIInteractionThread ends the sleep early. The loop
					// then sees the stop flag and exits.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					Log.e("Error", "Exception while thread sleeps RefreshNoUserInteractionThread:run()" + e.getMessage()); 
				}
			}
		}

	}

	/**
	 * Broadcasts the sound action every three seconds until setStop is called, either by the
	 * dialog's Cancel or by the logout countdown.
	 */
	public class PlayRingtoneThread extends Thread
	{
		private volatile boolean isStop = false;

		public PlayRingtoneThread()
		{
			super("PlayRingtoneThread");
		}

		public void setStop(boolean isStop)
		{
			this.isStop = isStop;
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Play ringtone thread stoped=" + isStop, "PlayRingtoneThread", "isStop()");
		}

		@Override
		public void run()
		{
			try
			{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("Play ringtone thread stoped=" + isStop, "PlayRingtoneThread", "run()");
				while (true)
				{
					if (isStop)
						break;

					try
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									Intent batterySoundIntent = new Intent();
									batterySoundIntent.setAction("com.torvevik.alert.BATTERY_SOUND");
									getApplicationContext().sendBroadcast(batterySoundIntent);
								}
								catch (Exception e)
								{
									TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in sending Battery sound intent", "PlayRingtoneThread", "runOnUiThread()", e);
								}
							}
						});
					}
					catch (Exception e)
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in Playing Ringtone", "PlayRingtoneThread", "run()", e);
					}

					try
					{
						// An interrupted sleep is ignored; only the stop flag ends the loop.
						Thread.sleep(3000);
					}
					catch (Exception e)
					{
					}
				}
			}
			catch (Exception e)
			{
				Log.e("Error", "Error occured while playing ringtone PopupActivity:PlayRingtoneThread:run()");
			}
		}
	}
}
