package com.torvevik.alert.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.TorvevikAlertUtils;

import java.util.ArrayList;

public class AlertHistoryActivity extends MainActivity implements AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener {
	
	private static boolean colorFlag = true;

	public static AudioManager audioManager = null;
	private AlertDialog alert = null;
	public static PopUpThread mythread = null;
	public static CountDownTimer autoLogoutTimer = null;

	public ImageButton ibAlertNumber =null;
	public static String bedName = "";

	public class AlertHistoryAdapter extends ArrayAdapter<AlertInfo> {

		TextView patientName = null;
		TextView alertStatus = null;
		TextView date = null;
		TextView time = null;
		TextView bedNo = null;
		TextView lblBed = null;
		TextView nurse = null;
		TextView labelStatus = null;
		TextView labelNurse = null;
		LinearLayout timeLayout = null;
		LinearLayout bedDetails = null;
		
		AlertHistoryAdapter(ArrayList<AlertInfo> listAlerts) {
			super(AlertHistoryActivity.this, R.layout.alert_history_row, listAlerts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			@SuppressLint("InflateParams")   
			View rowView = null;
						
			try {

				// get instance of alert info
				AlertInfo alertInfo = getItem(position);

				// inflate alert history row layout
				rowView = LayoutInflater.from(AlertHistoryActivity.this).inflate(R.layout.alert_history_row, null);

				rowView.setTag(alertInfo.rowNumber);

				// initialize all text views
				patientName = (TextView) rowView.findViewById(R.id.lblPatientName);
				alertStatus = (TextView) rowView.findViewById(R.id.lblStatus);
				labelStatus = (TextView) rowView.findViewById(R.id.labelstatus);
				labelNurse = (TextView) rowView.findViewById(R.id.labelPrimaryNurse);
				timeLayout = (LinearLayout)rowView.findViewById(R.id.timeLayout);
				date = (TextView) rowView.findViewById(R.id.lblDate);
				time = (TextView) rowView.findViewById(R.id.lblTime);
				bedNo = (TextView) rowView.findViewById(R.id.lblBedValue);
				lblBed = (TextView) rowView.findViewById(R.id.lblBed);
				nurse = (TextView) rowView.findViewById(R.id.lblPrimaryNurse);
				ibAlertNumber = (ImageButton) rowView.findViewById(R.id.ibAlertLevelNumber);
				bedDetails = (LinearLayout) rowView.findViewById(R.id.llbed);
				
				
				
				// Level 6 alerts show the text after the first colon of alarmReason in the name
				// field, e.g. "A:B" shows "B". A reason that is empty or has no colon shows "-".
				// These alerts also hide the bed details.
				if(alertInfo!=null && alertInfo.alertLevel==6){								
					try {
						if(!alertInfo.alarmReason.equalsIgnoreCase("") && alertInfo.alarmReason.contains(":")){
							patientName.setText(""+alertInfo.alarmReason.substring(alertInfo.alarmReason.indexOf(":")+1));
						}else{
							patientName.setText("-");
						}
						
					} catch (Exception e) {
						
					}
					bedDetails.setVisibility(View.GONE);
				}
				else if( alertInfo.patient != null ) {
					patientName.setText(""+alertInfo.patient.patientName);									 
				}
			
				// The formatted value is split at fixed offsets: characters 0 to 9 become the date
				// and characters from 11 onward the time. The format must therefore put one
				// separator at index 10. Any failure here is only logged, and that includes a null
				// patient when setting the bed name, so the rest of the row still renders.
				try {

					// set time and date
					String parsedValue = ""+ TorvevikAlertUtils.newDateFormat(alertInfo.time);
					
					date.setText(parsedValue.substring(0,10));  
					time.setText(parsedValue.substring(11));
					bedNo.setText(alertInfo.patient.bedName);
				} catch (Exception e) {
					Log.e("Error", "Error while parsing alarm date and time AlertHistoryAdapter:getView()");
				}
				
				
				//set alert color
				if (TorvevikAlertApplication.settings.isDemo) {
					if (alertInfo.isLabSupported && alertInfo.alertReason.equalsIgnoreCase("WBC High")) { 
						timeLayout.setBackgroundColor(Color.RED);
					} else if (position == 2) {
						timeLayout.setBackgroundColor(Color.GRAY);
					} else if (position == 3) {
						timeLayout.setBackgroundColor(Color.BLUE);
					} else if(position == 6) {
						timeLayout.setBackgroundColor(Color.parseColor("#90EE90"));
						alertInfo.alertReason = "WBC High";
					}
					
				} else {
					if(alertInfo.isLabSupported){
							timeLayout.setBackgroundColor(Color.RED);
					}
				}
				// This block runs after the one above, so its colour wins. Lab-supported alerts
				// always end up red here, even in demo mode.
				if (alertInfo.isLabSupported) {
				if (TorvevikAlertApplication.settings.isDemo && alertInfo.alertReason.equalsIgnoreCase("WBC High")) {
					timeLayout.setBackgroundColor(Color.GREEN);
				} 
				timeLayout.setBackgroundColor(Color.RED);
				} else if(TorvevikAlertApplication.settings.isDemo && position == 2){
					timeLayout.setBackgroundColor(Color.GRAY);
				} else if(TorvevikAlertApplication.settings.isDemo && position == 3){
					timeLayout.setBackgroundColor(Color.BLUE);
				} else if(TorvevikAlertApplication.settings.isDemo && position == 6) {
					timeLayout.setBackgroundColor(Color.parseColor("#90EE90"));
					alertInfo.alertReason = "WBC High";
				} else {
					// If the alert has no usable setting colour, the error is logged and the
					// background keeps whatever colour it already had.
					try {
						timeLayout.setBackgroundColor(alertInfo.setting.alertColor); 
					} catch (Exception e) {
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exceptin in Alert Settings", "AlertHistoryAdapter", "getView()", e);
					}
				}
				
				//unread alerts get white text on a black row
				if(!alertInfo.isRead()){					
					patientName.setTextColor(Color.WHITE);
					alertStatus.setTextColor(Color.WHITE);
					nurse.setTextColor(Color.WHITE);
					labelStatus.setTextColor(Color.WHITE);
					labelNurse.setTextColor(Color.WHITE);
					
					rowView.setBackgroundColor(Color.BLACK);
				}
				
				
				// grey out escalated, silenced or cancelled alerts
				if (alertInfo.alertStatus.equals("ALERT ESCALATED") || alertInfo.isEscalatedAlert || alertInfo.alertStatus.equals("MONITOR SILENCED") || alertInfo.alertStatus.equals("MONITOR CANCELLED") || alertInfo.alertStatus.equals("ACK CANCELED ESCALATED")) {
					
					
					if (alertInfo.alertStatus.equals("ALERT ESCALATED")	|| alertInfo.alertStatus.equals("ACK CANCELED ESCALATED")) {
						
						//checking alert ack is escalated or cancel escalated than change color of text to detect that alert is cancel or escalated  
						if(!alertInfo.isAlertAcknowledgedBySomeOne){
							patientName.setTextColor(Color.GRAY);
							alertStatus.setTextColor(Color.GRAY);
							nurse.setTextColor(Color.GRAY);
							labelStatus.setTextColor(Color.GRAY);
							labelNurse.setTextColor(Color.GRAY);									
						}
						nurse.setText("--");
							
					} else if (alertInfo.isAlertEscalatedBySystem && !alertInfo.isAlertAcknowledgedBySomeOne && alertInfo.alertStatus.equals("SENT TO MOBILE")) {
						patientName.setTextColor(Color.GRAY);
						alertStatus.setTextColor(Color.GRAY);
						nurse.setTextColor(Color.GRAY);
						labelStatus.setTextColor(Color.GRAY);
						labelNurse.setTextColor(Color.GRAY);
						nurse.setText("--");
					} else if (alertInfo.alertStatus.equals("MONITOR SILENCED") || alertInfo.alertStatus.equals("MONITOR CANCELLED")) {
						patientName.setTextColor(Color.GRAY);
						alertStatus.setTextColor(Color.GRAY);
						nurse.setTextColor(Color.GRAY);
						labelStatus.setTextColor(Color.GRAY);
						labelNurse.setTextColor(Color.GRAY);
					}

				}

				// Any alert not acknowledged gets a black row background, whether or not it was
				// read.
				if ((alertInfo.alertStatus.equals("ALERT ACKNOWLEDGED")) || (alertInfo.isAlertAcknowledgedBySomeOne)) {
					nurse.setText(alertInfo.acknowledgeBy);
				} else {
					rowView.setBackgroundColor(Color.BLACK);
				}

				rowView.setId(position);

				String value = "";
				
				// Order matters here. An acknowledged alert shows "Acknowledged" even if it was
				// also escalated. "New" covers every status not matched above.
				if ((alertInfo.alertStatus.equalsIgnoreCase("ALERT ACKNOWLEDGED")) || (alertInfo.isAlertAcknowledgedBySomeOne)) {
					value = "Acknowledged";
					nurse.setText(alertInfo.acknowledgeBy);
					if (TorvevikAlertApplication.settings.isDemo) {
						nurse.setText("Alex Rivera");
					}
				} else if (alertInfo.alertStatus.equalsIgnoreCase("MONITOR SILENCED")) {
					value = "Silenced";
					nurse.setText("--");
				} else if (alertInfo.alertStatus.equalsIgnoreCase("MONITOR CANCELLED")) {
					value = "Cancelled";
					nurse.setText("--");
				} else if (alertInfo.alertStatus.equalsIgnoreCase("ALERT ESCALATED") || alertInfo.isAlertEscalatedBySystem || alertInfo.alertStatus.equalsIgnoreCase("ACK CANCELED ESCALATED")) {
					value = "Escalated";
				 
					nurse.setText("--");
				} else if(alertInfo.alertStatus.equalsIgnoreCase("RECEIVED AT MOBILE")){
					value = "Opened";
					nurse.setText(TorvevikAlertApplication.loginUser.userFirstName+" "+TorvevikAlertApplication.loginUser.userLastName);
				} 
				else if (!alertInfo.alertStatus.equalsIgnoreCase("ALERT ACKNOWLEDGED") && !alertInfo.alertStatus.equalsIgnoreCase("ALERT ESCALATED") && 
						!alertInfo.alertStatus.equalsIgnoreCase("ACK CANCELED ESCALATED") && !alertInfo.alertStatus.equalsIgnoreCase("RECEIVED AT MOBILE")) {
					value = "New";
					nurse.setText("--");
				}

				alertStatus.setText(value);
				
				//  setting alert color in demo
				if (TorvevikAlertApplication.settings.isDemo) {
					switch (alertInfo.alertLevel) {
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
						// colorFlag is static, so only the first level 4 alert drawn in demo mode
						// during the process lifetime gets its reason rewritten. Rows that are
						// drawn again do not repeat it.
						if (colorFlag) {
							alertInfo.alertReason = "WBC High"; 
							colorFlag = false;
						} 
						timeLayout.setBackgroundColor(Color.parseColor("#90EE90")); 
						break;
					case 5:
						timeLayout.setBackgroundColor(Color.parseColor("#90EE90")); 
						break;
					default:
						break;
					}

				}

				
				/* set the alert level icon on the right side of each row */
				switch (alertInfo.alertLevel) {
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
				default: 
					break;
				}
				
			} catch (Exception e) {

				if (TorvevikAlertApplication.torvevikLogger != null) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error occured while displaying alarm list", "AlertHistoryAdapter", "getView()", e);
				}

			}

			return rowView;
		}
	}



	/**
	 * Level 0 plays the crisis sound, 1 the warning sound, 2 the advisory sound, and any other
	 * value the default alert sound.
	 */
	public void myRingCtone(int AlertLevel) {		
		Uri uri = Uri.parse(""); 
		
		if(AlertLevel==0){
			uri = Uri.parse("android.resource://com.torvevik.alert/raw/alertcrisis_alarm_noise");
		}else if(AlertLevel==1){
			uri = Uri.parse("android.resource://com.torvevik.alert/raw/alertwarning_alarm_noise");
		}else if(AlertLevel==2){
			uri = Uri.parse("android.resource://com.torvevik.alert/raw/alertadvisory_alarm_noise");
		}else{
			uri = Uri.parse("android.resource://com.torvevik.alert/raw/alertalert1");
		}
		
		
		MediaPlayer mMediaPlayer = MediaPlayer.create(this, uri);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The music stream is raised to its maximum before playback, and this method never
		// restores the earlier volume.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0); 
		mMediaPlayer.start();

		// The player is released in onCompletion, so each call owns one player until its sound
		// finishes.
		mMediaPlayer.setOnCompletionListener(this);

	}

	

	@Override
	public void onCompletion(MediaPlayer player) {
		try {
			player.release();
		} catch(IllegalStateException e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("IllegalState Exception while playing ringtone", "AlertHistoryActivity", "onCompletion()", e);
		} catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while playing ringtone", "AlertHistoryActivity", "onCompletion()", e);
		}

	}

	/**
	 * Start thread for demo alert after a 30 second delay
	 */
	public void startAllDemoThreads() {
		
		try {

			mythread = new PopUpThread();
			
			// After 30 seconds this starts whatever mythread holds at that moment. If
			// stopAllDemoThreads cleared it meanwhile, or the thread was already started by an
			// earlier call, the exception from start() is swallowed and nothing runs.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mythread != null) {
						Log.d("popupthread", " Popup thread started isDemo"+TorvevikAlertApplication.settings.isDemo);
					}
					try {
						mythread.start();
					} catch (Exception e) {
					}
				}
			}
					).start();


		} catch (Exception e) {
			if (e != null)
				Log.e("Error", "");
		}

	}
	

	/**
	 * setStop is called before interrupt so that a thread woken from a sleep sees the stop
	 * request. Clearing mythread lets startAllDemoThreads create a fresh one.
	 */
	public void stopAllDemoThreads() {
		

		try {
			if (mythread != null) {
				mythread.setStop();
				mythread.interrupt();
				mythread = null;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Only one timer exists at a time, and none is created when the minutes setting is zero or
	 * less. For example, 5 minutes counts down 5*60*1000 = 300000 ms with one-second ticks.
	 */
	private void startAutoLogoutTimer() {		

		try {
			if(autoLogoutTimer == null) {
				if(TorvevikAlertApplication.settings.autoLogoutOnWifiMinutes>0) {
					Log.d("AutoLogOut", "AutoLogout timer started");
					autoLogoutTimer = new CountDownTimer(TorvevikAlertApplication.settings.autoLogoutOnWifiMinutes*60*1000, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {  } 

						@Override
						@SuppressLint("InlinedApi")
						public void onFinish() {
							Log.d("AutoLogOut", "AutoLogout timer completed");
							try {
							
								if(TorvevikAlertApplication.torvevikLogger != null) {
									TorvevikAlertApplication.torvevikLogger.writeInfoLog("Logging out as device was out coverage area for " + TorvevikAlertApplication.settings.autoLogoutOnWifiMinutes, "AlertHistoryActivity", "startAutologoutTimer()");
								}
													
								// When the timer finishes, the logout task is started, this
								// activity is closed, and the login screen is opened with the back
								// stack above it cleared.
								new LogoutTask(AlertHistoryActivity.this, true).execute(new Void[] { null, null });

								closeActivity();
								
								Intent intent;
								
								intent = new Intent(AlertHistoryActivity.this, LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);

							} catch(Exception e) {
								Log.e("Error", "Error occured while loggin out an application");
							}
						}
					};
					autoLogoutTimer.start();
				}
			} 
		
		} catch(Exception e) {

		}

	}

	@Override
	public void stopAutoLogoutTimer() {

		try {
			
			Log.d("AutoLogOut", "AutoLogout timer stopped");
			if(autoLogoutTimer != null) {
				autoLogoutTimer.cancel();
			}
			// Clearing the field lets the next startAutoLogoutTimer call create a new timer
			// instead of skipping.
			autoLogoutTimer = null;
			
		} catch(Exception e) {
			if(e!= null)
				Log.e("Error", "Exceptione while stoping auto log out timer on no WiFi " + e.toString());
		}
	}
	
	
}
