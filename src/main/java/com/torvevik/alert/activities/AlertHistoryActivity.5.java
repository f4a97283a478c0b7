package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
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
import com.torvevik.alert.network.WSClient;
import com.torvevik.alert.services.ReminderService;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;

public class AlertHistoryActivity extends MainActivity  implements AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener
{	
	public static NotificationManager nm;
	public ImageView imgStatus = null;
	public static ListView alertHistoryView = null;
	public static AlertHistoryAdapter alertListAdapter = null;
	public static boolean isViewUnread = false;
	public static PushReceiver pushReceiver = null;
	public static RefreshAlertListThread refreshAlertListThread = null;
	// Page size, taken from the row number of the last alert in the first downloaded page
	private int noOfAlertToDownload = -1;
	public static String ackBedsList = "";
	
	private AlertDialog alert = null;
	private int forResumePatientCount = 0;
	
	public LinearLayout buttonFooter = null;
	
	public static AlertInfo alertNext = null;
	public static AlertInfo alertPrev = null;
	public Button next = null;
	public Button previous = null;
	public ImageButton iNext = null;
	public ImageButton iPrevious = null;
	public TextView alertCounter = null;
	public static int maxVisibleAlerts = 0;
	public static boolean showPatientHistory = false;
	public static String bedName = "";
	
	private Dialog messageDialog = null;
	
	/**
	 * Downloads the unacknowledged alerts for the beds in ackBedsList and stores them in the
	 * application-wide allAlertList.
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
			}
				 
			// Any failure returns null, and onPostExecute then sets allAlertList to null.
			return alarmList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AlertInfo> reminderAlertList)
		{
			try
			{
				if(reminderAlertList != null)
				{
					TorvevikAlertApplication.allAlertList = reminderAlertList;
									
					if(TorvevikAlertApplication.allAlertList.size() > 0)
					{
						Log.d("Remi", "DownloadUnAck:onPostExecute() reminderList is NOT NULL");
						// A non-empty download restarts the reminder count.
						ReminderService.totalRemindersGenerated = 0;
						
						TorvevikAlertApplication.torvevikLogger.writeDebugLog("ReminderList size=" + reminderAlertList.size(), "DownloadUnAcknoledgedAlertTask", "doInBackground()");
					}
				}
				else
				{
					TorvevikAlertApplication.allAlertList = null;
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
	 * Loads one page of alert history, starting at the row number passed in. It covers either all
	 * beds or only bedName when showPatientHistory is set. fromThread marks background refreshes,
	 * which show no progress dialog.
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
 					showDialog(100);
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
				
				if(showPatientHistory)
				{
					// A background refresh passes no progress dialog, so it shows no progress.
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
								
			// Null here means the call failed. An empty list means no alerts.
			return alertList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<AlertInfo> alertList)
		{
			super.onPostExecute(alertList);
			
			try
			{
				// A message dialog left from an earlier empty result is closed once alerts arrive.
				if(alertList != null && alertList.size() > 0 && messageDialog != null && messageDialog.isShowing())
					messageDialog.dismiss();
				
				// A cancelled load that returned nothing clears the cancel flag, so the next load
				// is not treated as cancelled.
				if(alertList == null && progressDialog != null && progressDialog.isCancel && !fromThread)
					progressDialog.isCancel = false;
										  						
				TorvevikAlertApplication.msgWhat = false;
					
				if(isViewUnread)
				{
					// In demo mode the downloaded list is ignored. The unread view is rebuilt from
					// the cached global list by keeping only unread alerts.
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
					// In the full view a null result keeps the previous lists. An empty list
					// replaces them.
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
					
					// Notifications are cleared only by a background refresh that shows the first
					// page, only while this window has focus, and only when the top alert has the
					// same level as the last push.
					if(nm != null && fromThread && alertList.get(0).rowNumber == 1)
					{
						if(hasWindowFocus())
						{
							if(alertList.get(0).alertLevel == pushReceiver.alertLevel)
							{
								nm.cancel(TorvevikConstants.NotificationIds.NEW_ALERT_ID);
								nm.cancel(TorvevikConstants.NotificationIds.REMINDER_ALERT);
							}
							
							// A system-escalated alert at the pushed level also triggers a delete
							// broadcast.
							if((alertList.get(0).alertLevel == pushReceiver.alertLevel) &&  (alertList.get(0).isAlertEscalatedBySystem))
							{
								Intent intentDelete = new Intent("com.torvevik.alert.DELETE_ALERT");
								sendBroadcast(intentDelete); 
							}							
						}
					}
					
					imgStatus.setImageResource(R.drawable.green_dot);
						
					alertListAdapter = new AlertHistoryAdapter(TorvevikAlertApplication.alertList);
					alertHistoryView.setAdapter(alertListAdapter);
					alertListAdapter.notifyDataSetChanged();
					
					if(alertList != null && alertList.size() > 0)
						alertNext = alertList.get(alertList.size()-1);

					if(alertNext.rowNumber < alertNext.totalNumberOfAlerts)
					{
						// The page size is fixed once, from the last row number of the first page
						// that has more pages after it. For example, rows 1 to 20 of 55 give 20.
						// Later pages never change it.
						if(noOfAlertToDownload == -1)
							noOfAlertToDownload = alertNext.rowNumber;
												
						next.setClickable(true);
			 			next.setTextColor(Color.WHITE);
			 			iNext.setImageResource(R.drawable.button_next_enabled);
				 			
						// The click handlers read the static alertPrev and alertNext when clicked,
						// so they always page from the most recently shown page.
						next.setOnClickListener(new View.OnClickListener() 
						{
			 				@Override
			 				public void onClick(View v) 
			 				{
			 					if(alertPrev != null && alertPrev.rowNumber > 1)
			 					{
			 						// Hides the footer while the alerts left after the next page
			 						// still exceed maxVisibleAlerts. For example, with 50 alerts
			 						// in total, the current page starting at row 21 and a page
			 						// size of 20, 50 - (20 + 20) = 10 are left, so the footer
			 						// shows when maxVisibleAlerts is 10 or more.
			 						if((alertNext.totalNumberOfAlerts-((alertPrev.rowNumber-1)+noOfAlertToDownload)) > maxVisibleAlerts)
					 					buttonFooter.setVisibility(View.GONE);
					 				else
					 					buttonFooter.setVisibility(View.VISIBLE);
			 					}
			 					
			 					// Keeps the start row of the requested page for use on resume.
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
									// The footer hides when the previous page will start exactly
									// at row 1.
									if((alertPrev.rowNumber-noOfAlertToDownload) == 1)
										buttonFooter.setVisibility(View.GONE);
									else
										buttonFooter.setVisibility(View.VISIBLE);
				 				}
								
								// The previous page starts one page size before the current first
								// row and never goes below row 1. For example, first row 11 with
								// page size 20 gives -9, which becomes 1.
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
						
					// For example, "21 - 40 of 55 ".
					alertCounter.setText(String.format("%d - %d of %d ", alertPrev.rowNumber, alertNext.rowNumber, alertNext.totalNumberOfAlerts));
				}
				else
				{
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("Alert List is empty", "DownloadAlertTask", "onPostExecute()");
					
					// The "no alerts" message appears only for a user-started load when nothing is
					// cached either.
					if(!fromThread && (TorvevikAlertApplication.alertList == null || TorvevikAlertApplication.alertList.size() <= 0))
					{	
						alertHistoryView.setAdapter(null);												
						alertCounter.setText(AlertHistoryActivity.this.getString(R.string.screen_alert_history_01) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
																					
						if(isViewUnread)
							showMessageDialog(AlertHistoryActivity.this.getString(R.string.screen_alert_history_02) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");
						else
							showMessageDialog(AlertHistoryActivity.this.getString(R.string.screen_alert_history_01) + " " + TorvevikAlertApplication.settings.downloadMin + " minutes");

					}
					
					// A background refresh, or a load the user did not cancel, rebinds the cached
					// list. This keeps the screen showing the last known alerts after an empty
					// result.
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
					
				if(!fromThread)
				{
		    		try 
					{
		    			// The dialog is not dismissed while the activity is finishing. Any failure
		    			// here is only logged.
		    			if (progressDialog != null && progressDialog.isShowing() && !AlertHistoryActivity.this.isFinishing()) 
		    			{
		    				dismissDialog(100);	    			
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
}
