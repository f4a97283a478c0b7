package com.torvevik.alert.activities;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.ReminderService;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;

public class AlertHistoryActivity extends MainActivity  implements AdapterView.OnItemClickListener,MediaPlayer.OnCompletionListener{
	
	public static NotificationManager nm;
	
	public static ListView alertHistoryView = null;

	public static AlertHistoryAdapter alertListAdapter = null;
	
	public static boolean refreshScreen =false;
    
    public static ArrayList<Integer> displayReminder=new ArrayList<Integer>();
    public static boolean isViewUnread=false;
    
    public static PushReceiver pushReceiver=null;
    
    public static RefreshAlertListThread refreshAlertListThread=null;
    
    public static ReminderService reminderThread=null;
   
    public static AlertInfo selectedAlert=null;
	
    public static boolean ispopup=false;
    
    public static boolean mynotification=false;
    
    public static RefreshNetworkThread refreshNetworkThread = null;
    
    public static boolean onHistoryScreen=true;
    
    public static RefreshUnAckAlertListThread refreshUnAckAlertListThread=null;
    
	public static boolean isPopUpCancelPressed=false;	
	
	public static boolean isDeviceForwarded=false;
	public static boolean isLogout=false;
	public static boolean isSessionExpired=false;
	public static AlertInfo alertNext=null;	
	public static AlertInfo alertPrev=null;
	
	public static int maxVisibleAlerts=0;
	
	public static boolean showPatientHistory =false;
	private int noOfAlertToDownload       =-1;
	    
	private int forResumePatientCount     =0;
	
	private DownloadAlertTask downloadAlertListTask = null;	
	
	private BroadcastReceiver batteryLevelReceiver = null;

	public AlertInfo currentAlert=null;
	public Button radioAll = null;
	public Button radioUnread = null;
	public ImageButton menu = null;
	public LinearLayout buttonFooter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure during setup is only logged, so the listeners registered later in this block
		// may be left unset.
		try
		{
			checkBundleExtra();
			
			initUI();

			checkPushService();
			
			setActionsForPushReceiver();
			
			initParams();
			
			setActionsToMoniterNetwork();
			
			displayNoAlarmMessage();			
			
			// The first load always starts at row 1.
			refreshAlarmList(false,1);
			
			
			acquireLockOnWifi();
			
			startAllBackgroundThreads();

			receiverForAutoLogOutOnWifi();
			
			// Shows the footer when more alerts can be loaded in the scroll direction
			alertHistoryView.setOnScrollListener(new AbsListView.OnScrollListener() {			
				int lastVisibleItem = 0;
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
				
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {						
					// Keeps the largest number of rows ever visible at once. It never shrinks.
					if(visibleItemCount>maxVisibleAlerts) {
						maxVisibleAlerts =visibleItemCount;
					}
					final int lastItem = firstVisibleItem + visibleItemCount;
					if (firstVisibleItem >lastVisibleItem) {			
						Log.i("scroll", "scrolling down...");
						{
							// Hide the footer when there is no next page: no alertNext, page size
							// not yet known (-1 or 0), or all alerts fit in one page. With
							// totalNumberOfAlerts 40 and noOfAlertToDownload 50 it stays hidden.
							if(alertNext ==null || noOfAlertToDownload<=0 ||alertNext.totalNumberOfAlerts<=noOfAlertToDownload) {
								buttonFooter.setVisibility(View.GONE);
							}
							else if(lastItem==totalItemCount) {
							    if (preLast!=lastItem) {
							      Log.d("scroll", "Scrolled down, showing Footer 2");
							      buttonFooter.setVisibility(View.VISIBLE);
							      // preLast goes back to -1, so the check above passes again and
							      // the footer is shown every time the last row is reached.
							      preLast = -1;
							    }
							}
							else{
								buttonFooter.setVisibility(View.GONE);
							}
						}
					   }
					   else if (firstVisibleItem<lastVisibleItem) {		
						    // When every row fits on screen, scrolling up always shows the footer.
						    if (visibleItemCount==totalItemCount) {				
								Log.d("scroll", "Up 1, showing footer");
								buttonFooter.setVisibility(View.VISIBLE);
						    }
						    else  {
						    	// A previous page exists only when alertPrev's row is past the
						    	// first page. With page size 50, rowNumber 60 qualifies but
						    	// rowNumber 20 does not.
						    	if(alertPrev!=null && noOfAlertToDownload>0 && alertPrev.rowNumber>noOfAlertToDownload) {								
						    		if(alertHistoryView.getChildAt(alertHistoryView.getFirstVisiblePosition())!=null) {
						    			// The footer reappears when scrolling up only once the top
						    			// child's tag, parsed as an integer, equals
						    			// alertPrev.rowNumber, meaning the first row of the loaded
						    			// page is on screen.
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
					// Store this position after the comparisons so the next callback can tell the
					// scroll direction from this one.
					lastVisibleItem = firstVisibleItem;
			    }
		 });
		radioAll.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	
            	{
            		buttonFooter.setVisibility(View.GONE);
            		radioAll.setBackgroundResource(R.drawable.segment_left_active);
            		radioUnread.setBackgroundResource(R.drawable.segment_right_inactive);
            		radioAll.setTextColor(getResources().getColor(R.color.voceraColor));            		
            		radioUnread.setTextColor(Color.WHITE);
            		isViewUnread=false;
            		// The download runs asynchronously, so the adapter below is rebuilt from
            		// whatever alertList holds now. It only reflects the new filter after the task
            		// finishes.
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
	
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public  void disableBluetooth() {
		BluetoothAdapter mBluetoothAdapter;
	    try
	    {
		    mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
		    // getDefaultAdapter returns null on devices without Bluetooth. The resulting exception
		    // is caught and logged.
		    if(mBluetoothAdapter.isEnabled()) 		    	
		    	mBluetoothAdapter.disable();
		    TorvevikAlertApplication.torvevikLogger.writeDebugLog("Disabling bluetooth", "AlertHistoryActivity", "DisableBluetooth()");
	    }
	    catch(Exception e)
	    {
	    	TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in disabling Bluetooth", "AlertHistoryActivity", "DisableBluetooth()", e);
	    }	   
	}
	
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
		// super.onStart runs even if the refresh above throws.
		super.onStart();
	}
	
	/**
	 * Cancels only these four notification ids. It does nothing before nm is set.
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
	@Override
	protected void onResume() {
		
		try
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("AlertHistory resumed", "AlertHistoryActivity", "onResume()");
			TorvevikAlertApplication.settings.isNetworkError =false;
			// Logout resets the flags and clears notifications, then System.exit(0) ends the
			// process, so nothing after this block runs.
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
	        	System.exit(0);
	        	
			}
		
		mynotification=false;
		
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
			
	        // The patient history view keeps its parameters. Only the normal list reinitializes
	        // them.
	        if(!showPatientHistory && refreshScreen) {
				initParams();
			}
	        
			if(refreshScreen) {
				int rowNum =1; 
				
				// Reload from the first row already held globally, so a refresh keeps the current
				// window. It falls back to row 1 when nothing is held.
				if(TorvevikAlertApplication.allAlertListGlobal !=null && TorvevikAlertApplication.allAlertListGlobal.size()>0){rowNum=TorvevikAlertApplication.allAlertListGlobal.get(0).rowNumber;}
				
				// Cleared before the download so each request causes exactly one refresh.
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
				runOnUiThread(new Runnable(){
		             
					public void run() {
						buttonFooter.setVisibility(View.GONE);
					}                                            	
				});		
				
				// A saved position above 1 resumes from that row. 0 or 1 starts from the top.
				if(forResumePatientCount>0 && forResumePatientCount!=1) {					
					refreshAlarmList(false,forResumePatientCount);
				}
				else {
					refreshAlarmList(false,1);
				}
			
			}
	        // After a popup, every notification is cleared, not just the four ids in
	        // closeNotoficationManager.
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

		@Override
		protected void onPause() {
			super.onPause();
			try
			{
				TorvevikAlertApplication.torvevikLogger.writeDebugLog("AlertHistory paused", "AlertHistoryActivity", "onPause()");
		  
				// Only the list refresh thread depends on the screen. The network and
				// unacknowledged-alert threads keep running in the background.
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
		        
		        // Dialog 100 is dismissed so it is not left attached to a paused activity.
		        if(progressDialog != null && progressDialog.isShowing()) {
		        	dismissDialog(100);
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
					// A RemoteException here means the push service binder is no longer reachable.
					// It is only logged.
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
		
		@Override
		protected void onDestroy() {
		
			try
			{
				// Unregister only when a receiver was registered. Unregistering an unknown
				// receiver throws.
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

		
	    protected void refreshAlarmList(boolean fromThread,int rowNumber) {
	    	
	    	try
	        {
	    			// A new task is made on each call because an AsyncTask can be executed only
	    			// once. rowNumber is the first row to download.
	    			downloadAlertListTask= new DownloadAlertTask(fromThread);
	    			downloadAlertListTask.execute(rowNumber);
	    			
	    		
	    			Log.d("alerts", "In refreshList() fromThread="+fromThread+" RowNo="+rowNumber);
	        }
	        catch(Exception e)
	        {
	        	Log.e("Error", "Error occured while refreshing alarm list AlertHistoryActivity:refreshAlarmList()");
	        }
	  }
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
				try
				{
					currentAlert = (AlertInfo)arg0.getItemAtPosition(arg2);
					
					// Cleared before the detail screen opens, so onPause pauses the alert list
					// refresh thread while the user is away from the list.
					onHistoryScreen=false;
					
					if(nm!=null)
					{
						nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);	
						// pushReceiver is read only when nm is set. If it is null, the exception
						// is caught and only logged, and the detail screen does not open.
						if(pushReceiver.isReminderShown){
							nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
						}
						
						Intent intentDelete = new Intent("com.torvevik.alert.DELETE_ALERT");
						AlertHistoryActivity.this.sendBroadcast(intentDelete);
				    }
							

					if(!currentAlert.isRead()) {
						// The status update runs off the UI thread. The local status is changed
						// after the task starts, whether or not the update succeeds.
						new Thread("Update Alert Status") {
							@Override
							public void run() {
								
								new UpdateCurrentAlertStatusTask("RECEIVED AT MOBILE",currentAlert.alertId).execute();
								currentAlert.alertStatus="RECEIVED AT MOBILE";
							}							
						}.start();
						
					}
					
					// Alerts without a reason are fetched in full before the detail screen opens
					if(currentAlert.alertReason.equals("")) {				
				    if(TorvevikAlertApplication.alertList==null) refreshAlarmList(true,forResumePatientCount);
					new AsyncTask<Void, Void, AlertInfo>(){
			   			@Override
						protected void onPreExecute() {
			   		    	showDialog(100);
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
							// The detail screen opens only if the loading dialog is still up. If
							// onPause has already dismissed it, the fetched detail is dropped.
							if(progressDialog != null && progressDialog.isShowing()){
								dismissDialog(100);
							    if(detailAlert!=null && TorvevikAlertApplication.alertList!=null){
							    	
							    	// The detail screen gets its alert through the static
							    	// selectedAlert, because the intent carries no extras.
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
	}
