package com.torvevik.alert.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.provider.AlertToneContentProvider;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.PingServerTask;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This Activity is responsible to show the active alarms in patient list.
 * This class updates the list of active alarms on every REFRESH TIME and
 * checks the connection status every NETWORK HEART BIT time.
 */
public class AlertHistoryActivity extends MainActivity implements AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener
{
	public static ListView alertHistoryView=null;
	public static AudioManager audioManager = null;
	public MediaPlayer player;
	public static Context applicationContext=null;
	private int forResumePatientCount = 0;
	private int batteryLevel = -1;
	public LinearLayout buttonFooter=null;
	
	/**
	 * Plays the alarm ringtone and repeats it as often as the alert settings ask
	 */
	public class PushReceiver extends BroadcastReceiver implements MediaPlayer.OnCompletionListener
	{
		private int ringPlayCount = 1;
		private int ringtoneId = 0;
		private int ringtoneVolumn = 0;
		public int loopCount = 1;
		public boolean isRingPlayCompleted=false;

		/**
		 * This method plays the selected ringtone if nothing is playing yet
		 * @param alert
		 */
		private void playRingtone(AlertSetting alert)
		{
			
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Playing Ringtone", "AlertHistoryActivity", "playRingtone()");
			isRingPlayCompleted = false;
			try{
				
				// A new alert while a tone is still playing neither restarts nor overlaps it. Only
				// a null player starts a new sequence.
				if(player == null)
				{
					player = MediaPlayer.create(AlertHistoryActivity.this,Uri.withAppendedPath(AlertToneContentProvider.CONTENT_URI, ringtoneId+""));
					loopCount = 1;
					ringPlayCount = 1;
					// set the volume to the configured percentage of the maximum
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					ringPlayCount = alert.ringPlayCount;
					// The setting is a percentage, scaled here to the stream's own maximum.
					// Multiplying before dividing keeps precision. For example, 50 percent with a
					// maximum of 15 gives 750/100 = 7, because integer division drops the
					// fraction. The scaled value overwrites ringtoneVolumn, so later repeats reuse
					// the absolute level.
					ringtoneVolumn = (ringtoneVolumn*audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))/100;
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
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Called SetDayNightSetting","AlertHistoryActivity" ,"setDaynightSetting()");
			if(alert != null)
			{
				// When no night window is given, the alert's general tone and volume are used.
				if(alert.nightStartTime.equalsIgnoreCase("") && alert.nightEndTime.equalsIgnoreCase(""))
				{
					ringtoneId = alert.alertRingToneId;
					ringtoneVolumn = alert.ringtoneVolumn;
				}
				else if(parseTime(alert.nightStartTime) <= System.currentTimeMillis() && System.currentTimeMillis() <= parseTime(alert.nightEndTime))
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
				// With no alert setting, ringtone 1 plays at 100 percent of the maximum volume.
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
				Calendar calendar = Calendar.getInstance();
				TimeZone tz = TimeZone.getDefault();
				calendar.setTimeZone(tz);
				// The time must hold a colon with digits on both sides. Otherwise substring or
				// parseInt throws. For example, "07:30" gives today at 07:30:00 in the default
				// time zone.
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, time.indexOf(":"))));
				calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(time.indexOf(":") + 1,time.length())));
				calendar.set(Calendar.SECOND, 0);
				Date date = calendar.getTime();
				long dateTime = date.getTime();
				return dateTime;
			}
		/**
		 * this method will play the ringtone for no of times given in the settings 
		 */
		@Override
		public void onCompletion(MediaPlayer arg0) 
		{
			// Every repeat builds a fresh MediaPlayer, so the finished one is released first.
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
	
			// Each repeat counts one more play. With ringPlayCount 3, the first play comes from
			// playRingtone and loopCount then goes 1 to 2 to 3, giving three plays in all. A
			// ringtone id of 0 stops any repeat.
			if (ringtoneId != 0 && loopCount < ringPlayCount)
			{
				try {
				player = MediaPlayer.create(AlertHistoryActivity.this,
						Uri.withAppendedPath(AlertToneContentProvider.CONTENT_URI, ringtoneId + ""));
				if (player != null) 
				{
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// ringtoneVolumn was already converted to a stream level in playRingtone, so
					// it is applied again without being rescaled.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ringtoneVolumn,0);
					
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
				// Marks the end of the whole repeat sequence, not just of one play.
				isRingPlayCompleted = true;
			}
		}
	
	}

	/**
	 * This will refresh the list of active patients on every REFRESH TIME
	 */
	public class RefreshAlertListThread extends Thread
	{
		private long refreshTime=0;
		private boolean isStop = false;
		private boolean isPause = false;
		private boolean isNetworkError = false;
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
	    	// The loop reads this flag only at the top of each pass, so a stop takes effect after
	    	// the current sleep.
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
						// The connection is re-checked only when an error was reported and the
						// previous pass ran a refresh. Passes that skip the refresh reset count to
						// 1.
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
								
								// Skips both the refresh and the regular sleep, since the sleep
								// above already waited one interval.
								continue;
							}
							else
							{
								isNetworkError = false;
								// Announces that the connection is back before the list is
								// refreshed again.
								Intent i=new Intent("com.torvevik.alert.STATUS");
					    		   i.putExtra("status", "connected");
					    		   sendBroadcast(i);
					    		   
							}
						}
						
						// alertListRefreshTime is in seconds. For example, 30 gives a refresh at
						// most every 30000 ms. While paused, the refresh is skipped but the loop
						// keeps sleeping.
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
									// Keeps the patient count from before a resume, and uses 1
									// when none was recorded.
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

		
		private long refreshTime=1;
		private boolean isStop = false;
		private boolean isPause = false;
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

		@Override
		public void run() 
		{
			try 
			{

				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Network Thread started","RefreshNetworkThread", "run()");
				refreshTime=System.currentTimeMillis();
				while (!isStop)
				{
					// The battery level is read on every pass, before any network check.
					batteryLevel();
					try 
					{

						if(isNetworkError && count !=1)
						{
							
							boolean isNetworkAvailable = TorvevikAlertUtils.checkNetworkConnection(AlertHistoryActivity.this);
							if(!isNetworkAvailable)
							{
								// A zero interval is replaced with 300 seconds, so the thread
								// never sleeps for zero.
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
						// networkHeartBitInterval is in seconds. The server ping runs only once a
						// full interval has passed since the last one.
						if (!isPause && (System.currentTimeMillis() >= (refreshTime+(TorvevikAlertApplication.settings.networkHeartBitInterval*1000))))
						{
							count++;
						    refreshTime=System.currentTimeMillis();
						    
							// The ping task is started from the UI thread.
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
							// This sleep runs after every pass, including one that already slept
							// in the no-network branch. During an outage, checks therefore come
							// every two intervals.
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

}
