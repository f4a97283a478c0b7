package com.torvevik.alert.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.util.LogoutTask;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.TorvevikConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Hosts the push receiver. State shared with the popup activities is kept in the static fields
 * below.
 */
public class AlertHistoryActivity extends MainActivity implements AdapterView.OnItemClickListener,
		MediaPlayer.OnCompletionListener
{

	public static NotificationManager nm;
	public static boolean refreshScreen = false;
	// Bed numbers for which a reminder is already shown
	public static ArrayList<Integer> displayReminder = new ArrayList<Integer>();
	public static PushReceiver pushReceiver = null;
	public static AlertInfo selectedAlert = null;
	public static AlertInfo reminderAlert = null;
	public static boolean ispopup = false;
	public static boolean statusCheck = true;
	public static boolean isAlertVisible = false;
	public static String forwardPopMsgString = "";
	public static Intent popUpIntent = null;
	public static String bedName = "";
	/**
	 * Stays null until the first type-4 INFO message arrives.
	 */
	public static ArrayList<Integer> silencedOrCancelledAlarms = null;
	public MediaPlayer player;
	private int alertCount = 0;
	private AlertInfo firstreminderAlert = null;
	private AlertDialog alert = null;
	public ImageView imgStatus = null;

	/**
	 * Handles every push action by its intent action. As an inner class it shares the activity's
	 * player, alertCount and imgStatus.
	 */
	public class PushReceiver extends BroadcastReceiver implements MediaPlayer.OnCompletionListener
	{
		public AlertSetting alertSetting;
		private int alertLevel = 1;
		/**
		 * -1 means the alert carried no unit.
		 */
		private int unitLevel = -1;
		private int ringPlayCount = 1;
		private int ringtoneId = 0;
		private int ringtoneVolumn = 0;
		/**
		 * 100 is larger than any real level, so the first alert or reminder always counts as more
		 * urgent.
		 */
		private int currentAlertLevel = 100;
		private int reminderAlertLevel = 100;
		public int loopCount = 1;
		public boolean isReminderShown = false;
		AlertInfo alertInfo = null;
		public boolean isRingPlayCompleted = false;

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			TorvevikAlertApplication.torvevikLogger.writeDebugLog("Receiver called", "PushReceiver", "onReceive()");

			if (nm == null)
			{
				// Obtained on first use and kept in the static field.
				nm = (NotificationManager) AlertHistoryActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
			}

			if (intent.getAction().equals("com.torvevik.alert.DELETE_ALERT"))
			{
				// Puts every counter and level back to its initial field value and releases the
				// player, so the next alert starts fresh.
				ringPlayCount = 1;
				ringtoneId = 0;
				ringtoneVolumn = 0;
				loopCount = 1;
				alertCount = 0;
				currentAlertLevel = 100;
				reminderAlertLevel = 100;
				alertLevel = 1;
				unitLevel = -1;
				if (player != null)
				{
					player.release();
					player = null;
				}
			}
			else if (intent.getAction().equals("com.torvevik.alert.BATTERY_SOUND"))
			{
				alertSetting = new AlertSetting();
				alertSetting.ringPlayCount = TorvevikAlertApplication.settings.networkErrorToneTime;
				alertSetting.alertRingToneId = R.raw.warning;
				ringtoneId = alertSetting.alertRingToneId;
				ringtoneVolumn = 100;
				// The battery sound releases any current player first. The playRingtone action
				// below does not.
				if (player != null)
				{
					player.release();
					player = null;
				}
				playRingtone(alertSetting);
			}

			else if (intent.getAction().equals("com.torvevik.playRingtone"))
			{
				alertSetting = new AlertSetting();
				alertSetting.ringPlayCount = TorvevikAlertApplication.settings.networkErrorToneTime;
				alertSetting.alertRingToneId = R.raw.beep5;
				ringtoneId = alertSetting.alertRingToneId;
				ringtoneVolumn = 100;
				playRingtone(alertSetting);
			}
			else if (intent.getAction().equals("com.torvevik.alert.STATUS"))
			{
				if (intent.getExtras() != null)
				{
					if (intent.getStringExtra("status").equalsIgnoreCase("connected"))
					{
						statusCheck = true;

						Intent i = new Intent();
						i.setAction("com.torvevik.alert.WiFiON");
						sendBroadcast(i);
						imgStatus.setImageResource(R.drawable.green_dot);

						TorvevikAlertApplication.msgWhat = false;
					}
					else
					{
						Intent i = new Intent();
						i.setAction("com.torvevik.alert.WiFiOFF");
						sendBroadcast(i);
						imgStatus.setImageResource(R.drawable.green_dot);

					}
				}
			}
			else if (intent.getAction().equals("com.torvevik.alert.BATTERY_LOW"))
			{
				String alertData = intent.getStringExtra("ReceiveData");
				if (alertData.equalsIgnoreCase("Battery Level is low"))
				{
					Notification notification = new Notification(R.drawable.ic_notification, "Battery Level is low",
							System.currentTimeMillis());
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.ledARGB = 0xffff0000;
					notification.ledOnMS = 500;
					notification.ledOffMS = 1000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;

					Intent launchIntent = new Intent(context, AlertHistoryActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
					launchIntent.setAction("com.torvevik.alert.BATTERY_LOW");
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = contentIntent;
					RemoteViews views = new RemoteViews("com.torvevik.alert", R.layout.notification_view);
					views.setTextViewText(R.id.lblAlertMessage, "Battery level is low");
					views.setImageViewResource(R.id.imgAlertLevel, R.drawable.ic_notification);
					views.setTextColor(R.id.lblAlertMessage, 0xffff0000);
					views.setTextViewText(R.id.lblTime, new Date().toLocaleString());
					// Colour 0 is ARGB 0x00000000, so the time text is fully transparent.
					views.setTextColor(R.id.lblTime, 0);
					notification.contentView = views;
					nm.notify(TorvevikConstants.NotificationIds.BATTERY_LOW, notification);
				}
			}
			else if (intent.getAction().equals("com.torvevik.alert.INFO"))
			{
				// The payload is upper-cased once here, so every field marker searched below is
				// upper case and a task or message is only shown after lower-casing it again.
				String data = intent.getStringExtra("ReceiveData").toUpperCase(Locale.getDefault());

				TorvevikAlertApplication.torvevikLogger.writeInfoLog("Received INFO alert Data" + data, "PushReceiver",
						"onReceive()");

				if (data.indexOf("TYPE") != -1)
				{
					// Skips "TYPE" and the one separator after it. For "TYPE=1$ID=42|" this leaves
					// "1$ID=42|", so infoType is 1 and the alert id, taken between "ID=" and the
					// first "|", is 42.
					data = data.substring(data.indexOf("TYPE") + 5);
					int infoType = Integer.parseInt(data.substring(0, data.indexOf("$")));
					if (infoType == 1)
					{
						int alertId = Integer.parseInt(data.substring(data.indexOf("ID=") + 3, data.indexOf("|")));
						if (selectedAlert != null && selectedAlert.alertId == alertId)
						{
							selectedAlert.alertStatus = "ALERT ACKNOWLEDGED";
							selectedAlert.isAlertAcknowledgedBySomeOne = true;
						}
						else
						{
							if (TorvevikAlertApplication.alertList != null
									&& TorvevikAlertApplication.alertList.size() > 0)
							{
								for (AlertInfo info : TorvevikAlertApplication.alertList)
								{
									if (info.alertId == alertId)
									{
										info.alertStatus = "ALERT ACKNOWLEDGED";
										info.isAlertAcknowledgedBySomeOne = true;
									}
								}
							}
						}
						EcgWaveformActivity.refreshScreen = true;
						if (EcgWaveformActivity.ecgView != null)
						{
							EcgWaveformActivity.ecgView.postInvalidate();
						}
					}
					else if (infoType == 2)
					{
						// This branch runs when there is no session or the payload has no TASK
						// field. Without a session, nothing happens at all.
						if (TorvevikAlertApplication.loginUser.sessionId.equals("") || !data.contains("TASK"))
						{
							if (!TorvevikAlertApplication.loginUser.sessionId.equals(""))
							{
								ForwardConfirmationPopup.task = "";
								ForwardPopupActivity.bedMessage = true;
								alertSetting = new AlertSetting();
								alertSetting.alertRingToneId = R.raw.alertalert1;
								// The fields must come in this order: RINGVOLUME, ISVIBRATE,
								// RINGPLAYCOUNT, then "|". With
								// "$RINGVOLUME=80$ISVIBRATE=TRUE$RINGPLAYCOUNT=3|" the values are
								// 80, true and 3.
								alertSetting.ringtoneVolumn = Integer.parseInt(data.substring(
										data.toUpperCase(Locale.getDefault()).indexOf("$RINGVOLUME=") + "$RINGVOLUME="
												.length(),
										data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE")));
								alertSetting.isVibrate = data
										.substring(
												data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE=")
														+ ("$ISVIBRATE=").length(),
												data.toUpperCase(Locale.getDefault()).indexOf("$RINGPLAYCOUNT="))
										.equalsIgnoreCase("True");
								alertSetting.ringPlayCount = Integer.parseInt(data.substring(data
										.toUpperCase(Locale.getDefault())
										.indexOf("$RINGPLAYCOUNT=")
										+ ("$RINGPLAYCOUNT=").length(), data.indexOf("|")));

								String Message = data.substring(data.toUpperCase(Locale.getDefault()).indexOf(
										"$MESSAGE= ")
										+ "$MESSAGE=".length(), data.toUpperCase(Locale.getDefault()).indexOf(
										"$RINGTONE="));

								ringtoneId = alertSetting.alertRingToneId;
								ringtoneVolumn = alertSetting.ringtoneVolumn;
								if (ringtoneId != 0)
								{
									playRingtone(alertSetting);
								}

								// "E= " and "=USER" are cut from the start of the message. The +1
								// drops only the "=", so "=USER..." becomes "USER...".
								if (Message.startsWith("E"))
								{
									Message = Message.substring(Message.toUpperCase(Locale.getDefault()).indexOf(
											"E= ")
											+ 3, Message.length());
								}
								else if (Message.startsWith("=USER"))
								{
									Message = Message.substring(Message.toUpperCase(Locale.getDefault()).indexOf("=USER")
											+ 1, Message.length());
								}

								// This local shadows the static popUpIntent field, which is left
								// unchanged.
								Intent popUpIntent = new Intent(AlertHistoryActivity.this, ForwardPopupActivity.class);
								popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
								popUpIntent.putExtra("infomsg", Message.toLowerCase(Locale.getDefault()));
								forwardPopMsgString = Message.toLowerCase(Locale.getDefault());

								// Started from the application context, which is not an activity,
								// so FLAG_ACTIVITY_NEW_TASK is needed.
								getApplicationContext().startActivity(popUpIntent);

							}

						}
						else
						{
							try
							{
								ForwardPopupActivity.bedMessage = false;
								// This local shadows the receiver's alertSetting field, so the
								// field keeps whatever an earlier event set.
								AlertSetting alertSetting = new AlertSetting();
								alertSetting.alertRingToneId = R.raw.alertalert1;
								alertSetting.ringtoneVolumn = Integer.parseInt(data.substring(
										data.toUpperCase(Locale.getDefault()).indexOf("$RINGVOLUME=") + "$RINGVOLUME="
												.length(),
										data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE")));
								alertSetting.isVibrate = data
										.substring(
												data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE=")
														+ ("$ISVIBRATE=").length(),
												data.toUpperCase(Locale.getDefault()).indexOf("$RINGPLAYCOUNT="))
										.equalsIgnoreCase("True");
								System.out.println("Play count: "
										+ data.substring(data.toUpperCase(Locale.getDefault()).indexOf(
												"$RINGPLAYCOUNT=")
												+ ("$RINGPLAYCOUNT=").length(), data.indexOf("TASK")));
								// In task messages the order is RINGPLAYCOUNT, TASK,
								// NOTIFICATIONCOUNT, USERID, then "|". Each value ends where the
								// next marker begins.
								alertSetting.ringPlayCount = Integer.parseInt(data.substring(data.toUpperCase(Locale
										.getDefault()).indexOf("$RINGPLAYCOUNT=")
										+ ("$RINGPLAYCOUNT=").length(), data.indexOf("$TASK")));
								ForwardConfirmationPopup.task = data.substring(data.toUpperCase(Locale.getDefault())
										.indexOf("$TASK=") + "$TASK=".length(), data.indexOf("$NOTIFICATIONCOUNT"));
								String task = ForwardConfirmationPopup.task;
								String NotificationCount = data.substring(data.indexOf("$NOTIFICATIONCOUNT=")
										+ ("$NOTIFICATIONCOUNT=").length(), data.indexOf("$USERID"));
								String USERID = data.substring(data.indexOf("$USERID=") + ("$USERID=").length(),
										data.indexOf("|"));
								int NoCount = Integer.valueOf(NotificationCount);
								// NoCount must lie between 1 and the number of comma-separated
								// user ids. Splitting with -1 keeps trailing empty fields, so
								// "5,7," counts as 3. Out of range, the exception is logged by the
								// catch below and no ringtone or popup follows.
								if (NoCount < 1 || NoCount > USERID.split(",", -1).length)
								{
									throw new IllegalArgumentException("Invalid notification count " + NotificationCount);
								}
								String[] Uniqueid = new String[NoCount];
								String[] msgnotification = new String[NoCount];
								int i = 1;
								// Takes the first NoCount-1 ids off the front and leaves the rest
								// as the last id. With USERID "11,12,13" and NoCount 2 this gives
								// {"11", "12,13"}.
								while (i < NoCount)
								{
									String id = USERID.substring(0, USERID.indexOf(","));
									USERID = USERID.substring(USERID.indexOf(",") + 1);
									Uniqueid[i - 1] = id;
									i++;
								}
								Uniqueid[NoCount - 1] = USERID;

								// From here on, data holds only the text between the "$MESSAGE= "
								// and "$RINGTONE=" markers, starting right after "$MESSAGE=".
								data = data.substring(data.toUpperCase(Locale.getDefault())
										.indexOf("$MESSAGE= ") + "$MESSAGE=".length(), data.toUpperCase(Locale
										.getDefault()).indexOf("$RINGTONE="));
								int msgcnt = 1;
								// Splits the message into NoCount comma-separated parts, just as
								// the ids were split. If there are fewer than NoCount-1 commas,
								// substring throws and the catch logs it before any ringtone
								// plays.
								while (msgcnt < NoCount)
								{
									String msg = data.substring(0, data.indexOf(","));
									data = data.substring(data.indexOf(",") + 1);
									msgnotification[msgcnt - 1] = msg;
									msgcnt++;
								}
								msgnotification[NoCount - 1] = data;

								ringtoneId = alertSetting.alertRingToneId;
								ringtoneVolumn = alertSetting.ringtoneVolumn;
								// The ringtone plays only after the whole payload has parsed, so a
								// malformed task message stays silent.
								if (ringtoneId != 0)
								{
									playRingtone(alertSetting);
								}

								// The trimming applies only to the last message segment, which the
								// accept, decline, cancel and timeout popups use. Request popups
								// take the msgnotification entries untrimmed.
								if (data.startsWith("E"))
								{
									data = data.substring(data.toUpperCase(Locale.getDefault()).indexOf("E= ") + 3,
											data.length());
								}
								else if (data.startsWith("=USER"))
								{
									data = data.substring(data.toUpperCase(Locale.getDefault()).indexOf("=USER") + 1,
											data.length());
								}

								// The task was upper-cased with the payload, so case-insensitive
								// matching is enough. An unknown task still plays the ringtone but
								// opens no popup.
								if (task.equalsIgnoreCase("Accept"))
								{
									// Accept, decline and timeout show the forward button and
									// footer again and clear isForwardPerformed. This happens only
									// while both are non-null.
									if (ForwardListActivity.btnforward != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isForwardPerformed = false;
										ForwardListActivity.btnforward.setVisibility(View.VISIBLE);
										ForwardListActivity.forwardFooter.setVisibility(View.VISIBLE);
									}

									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ForwardPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									// The popup is started right after this task. The override
									// dismisses this activity's progress dialog, if it is showing,
									// before the base handler runs.
									new LogoutTask(AlertHistoryActivity.this, false)
									{

										@Override
										protected void onPostExecute(Boolean result)
										{
											if (AlertHistoryActivity.this.progressDialog != null
													&& AlertHistoryActivity.this.progressDialog.isShowing())
											{
												AlertHistoryActivity.this.progressDialog.dismiss();
											}
											super.onPostExecute(result);
										}

									}.execute(new Void[] { null, null });
									// Started from the activity with request code 0, not from the
									// application context.
									AlertHistoryActivity.this.startActivityForResult(popUpIntent, 0);

									// The forward request thread is stopped on accept and decline
									// only; cancel and timeout leave it running.
									ForwardListActivity.forwardRequestThread.setStop(true);
								}
								else if (task.equalsIgnoreCase("Request"))
								{
									// One confirmation popup is shown per user id, with that id
									// passed as "value". forwardPopMsgString ends up holding the
									// last message.
									for (int j = 0; j < Uniqueid.length; j++)
									{
										Intent popUpIntent = new Intent(AlertHistoryActivity.this,
												ForwardConfirmationPopup.class);
										popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										popUpIntent.putExtra("infomsg",
												msgnotification[j].toLowerCase(Locale.getDefault()));
										popUpIntent.putExtra("value", Uniqueid[j]);
										forwardPopMsgString = msgnotification[j]
												.toLowerCase(Locale.getDefault());
										getApplicationContext().startActivity(popUpIntent);
									}
								}
								else if (task.equalsIgnoreCase("Decline"))
								{
									if (ForwardListActivity.btnforward != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isForwardPerformed = false;
										ForwardListActivity.btnforward.setVisibility(View.VISIBLE);
										ForwardListActivity.forwardFooter.setVisibility(View.VISIBLE);
									}

									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ForwardPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);

									ForwardListActivity.forwardRequestThread.setStop(true);
								}
								else if (task.equalsIgnoreCase("Cancel"))
								{
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ForwardPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);
								}
								else if (task.equalsIgnoreCase("TIMEOUT"))
								{
									if (ForwardListActivity.btnforward != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isForwardPerformed = false;
										ForwardListActivity.btnforward.setVisibility(View.VISIBLE);
										ForwardListActivity.forwardFooter.setVisibility(View.VISIBLE);
									}
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ForwardPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));

									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);
								}
							}
							catch (Exception ex)
							{
								TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in Forward Notification Data" + data,
										"PushReceiver", "onReceive()", ex);
							}
						}
					}

					else if (infoType == 3)
					{
						if (TorvevikAlertApplication.loginUser.sessionId.equals("") || !data.contains("TASK"))
						{
							if (!TorvevikAlertApplication.loginUser.sessionId.equals(""))
							{
								// Mirrors the forward branch of type 2 but uses the handover
								// popups and their task names. ForwardPopupActivity.bedMessage is
								// not touched here.
								ShiftHandoverConfirmationPopup.task = "";
								alertSetting = new AlertSetting();
								alertSetting.alertRingToneId = R.raw.alertalert1;
								alertSetting.ringtoneVolumn = Integer.parseInt(data.substring(
										data.toUpperCase(Locale.getDefault()).indexOf("$RINGVOLUME=") + "$RINGVOLUME="
												.length(),
										data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE")));
								alertSetting.isVibrate = data
										.substring(
												data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE=")
														+ ("$ISVIBRATE=").length(),
												data.toUpperCase(Locale.getDefault()).indexOf("$RINGPLAYCOUNT="))
										.equalsIgnoreCase("True");
								alertSetting.ringPlayCount = Integer.parseInt(data.substring(data
										.toUpperCase(Locale.getDefault())
										.indexOf("$RINGPLAYCOUNT=")
										+ ("$RINGPLAYCOUNT=").length(), data.indexOf("|")));

								String Message = data.substring(data.toUpperCase(Locale.getDefault()).indexOf(
										"$MESSAGE= ")
										+ "$MESSAGE=".length(), data.toUpperCase(Locale.getDefault()).indexOf(
										"$RINGTONE="));

								ringtoneId = alertSetting.alertRingToneId;
								ringtoneVolumn = alertSetting.ringtoneVolumn;
								if (ringtoneId != 0)
								{
									playRingtone(alertSetting);
								}
								if (Message.startsWith("E"))
								{
									Message = Message.substring(Message.toUpperCase(Locale.getDefault()).indexOf(
											"E= ")
											+ 3, Message.length());
								}
								else if (Message.startsWith("=USER"))
								{
									Message = Message.substring(Message.toUpperCase(Locale.getDefault()).indexOf("=USER")
											+ 1, Message.length());
								}

								Intent popUpIntent = new Intent(AlertHistoryActivity.this, ShiftHandoverPopupActivity.class);
								popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
								popUpIntent.putExtra("infomsg", Message.toLowerCase(Locale.getDefault()));
								forwardPopMsgString = Message.toLowerCase(Locale.getDefault());

								getApplicationContext().startActivity(popUpIntent);
							}
						}
						else
						{
							try
							{
								AlertSetting alertSetting = new AlertSetting();
								alertSetting.alertRingToneId = R.raw.alertalert1;
								alertSetting.ringtoneVolumn = Integer.parseInt(data.substring(
										data.toUpperCase(Locale.getDefault()).indexOf("$RINGVOLUME=") + "$RINGVOLUME="
												.length(),
										data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE")));
								alertSetting.isVibrate = data
										.substring(
												data.toUpperCase(Locale.getDefault()).indexOf("$ISVIBRATE=")
														+ ("$ISVIBRATE=").length(),
												data.toUpperCase(Locale.getDefault()).indexOf("$RINGPLAYCOUNT="))
										.equalsIgnoreCase("True");
								System.out.println("Play count: "
										+ data.substring(data.toUpperCase(Locale.getDefault()).indexOf(
												"$RINGPLAYCOUNT=")
												+ ("$RINGPLAYCOUNT=").length(), data.indexOf("TASK")));
								alertSetting.ringPlayCount = Integer.parseInt(data.substring(data.toUpperCase(Locale
										.getDefault()).indexOf("$RINGPLAYCOUNT=")
										+ ("$RINGPLAYCOUNT=").length(), data.indexOf("$TASK")));
								ShiftHandoverConfirmationPopup.task = data.substring(data.toUpperCase(Locale.getDefault())
										.indexOf("$TASK=") + "$TASK=".length(), data.indexOf("$NOTIFICATIONCOUNT"));
								String task = ShiftHandoverConfirmationPopup.task;
								String NotificationCount = data.substring(data.indexOf("$NOTIFICATIONCOUNT=")
										+ ("$NOTIFICATIONCOUNT=").length(), data.indexOf("$USERID"));
								String USERID = data.substring(data.indexOf("$USERID=") + ("$USERID=").length(),
										data.indexOf("|"));
								int NoCount = Integer.valueOf(NotificationCount);
								if (NoCount < 1 || NoCount > USERID.split(",", -1).length)
								{
									throw new IllegalArgumentException("Invalid notification count " + NotificationCount);
								}
								String[] Uniqueid = new String[NoCount];
								String[] msgnotification = new String[NoCount];
								int i = 1;
								while (i < NoCount)
								{
									String id = USERID.substring(0, USERID.indexOf(","));
									USERID = USERID.substring(USERID.indexOf(",") + 1);
									Uniqueid[i - 1] = id;
									i++;
								}
								Uniqueid[NoCount - 1] = USERID;

								data = data.substring(data.toUpperCase(Locale.getDefault())
										.indexOf("$MESSAGE= ") + "$MESSAGE=".length(), data.toUpperCase(Locale
										.getDefault()).indexOf("$RINGTONE="));
								int msgcnt = 1;
								while (msgcnt < NoCount)
								{
									String msg = data.substring(0, data.indexOf(","));
									data = data.substring(data.indexOf(",") + 1);
									msgnotification[msgcnt - 1] = msg;
									msgcnt++;
								}
								msgnotification[NoCount - 1] = data;

								ringtoneId = alertSetting.alertRingToneId;
								ringtoneVolumn = alertSetting.ringtoneVolumn;
								if (ringtoneId != 0)
								{
									playRingtone(alertSetting);
								}

								if (data.startsWith("E"))
								{
									data = data.substring(data.toUpperCase(Locale.getDefault()).indexOf("E= ") + 3,
											data.length());
								}
								else if (data.startsWith("=USER"))
								{
									data = data.substring(data.toUpperCase(Locale.getDefault()).indexOf("=USER") + 1,
											data.length());
								}

								if (task.equalsIgnoreCase("HANDOVER_ACCEPT"))
								{
									if (ShiftHandoverActivity.btnHandover != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isHandoverPerformed = false;
										ShiftHandoverActivity.btnHandover.setVisibility(View.VISIBLE);
										ShiftHandoverActivity.shifthandoverFooter.setVisibility(View.VISIBLE);
									}

									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ShiftHandoverPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									new LogoutTask(AlertHistoryActivity.this, false)
									{

										@Override
										protected void onPostExecute(Boolean result)
										{
											if (AlertHistoryActivity.this.progressDialog != null
													&& AlertHistoryActivity.this.progressDialog.isShowing())
											{
												AlertHistoryActivity.this.progressDialog.dismiss();
											}
											super.onPostExecute(result);
										}

									}.execute(new Void[] { null, null });

									AlertHistoryActivity.this.startActivityForResult(popUpIntent, 0);

									ShiftHandoverActivity.forwardRequestThread.setStop(true);
								}
								else if (task.equalsIgnoreCase("HANDOVER_REQUEST"))
								{
									for (int j = 0; j < Uniqueid.length; j++)
									{
										Intent popUpIntent = new Intent(AlertHistoryActivity.this,
												ShiftHandoverConfirmationPopup.class);
										popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										popUpIntent.putExtra("infomsg",
												msgnotification[j].toLowerCase(Locale.getDefault()));
										popUpIntent.putExtra("value", Uniqueid[j]);
										forwardPopMsgString = msgnotification[j]
												.toLowerCase(Locale.getDefault());

										getApplicationContext().startActivity(popUpIntent);
									}
								}
								else if (task.equalsIgnoreCase("HANDOVER_DECLINE"))
								{
									if (ShiftHandoverActivity.btnHandover != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isHandoverPerformed = false;
										ShiftHandoverActivity.btnHandover.setVisibility(View.VISIBLE);
										ShiftHandoverActivity.shifthandoverFooter.setVisibility(View.VISIBLE);
									}
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ShiftHandoverPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);

									ShiftHandoverActivity.forwardRequestThread.setStop(true);

								}
								else if (task.equalsIgnoreCase("HANDOVER_CANCEL"))
								{
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ShiftHandoverPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());
									startActivity(popUpIntent);

								}
								else if (task.equalsIgnoreCase("HANDOVER_TIMEOUT"))
								{
									if (ShiftHandoverActivity.btnHandover != null
											&& TorvevikAlertApplication.settings != null)
									{
										TorvevikAlertApplication.settings.isHandoverPerformed = false;
										ShiftHandoverActivity.btnHandover.setVisibility(View.VISIBLE);
										ShiftHandoverActivity.shifthandoverFooter.setVisibility(View.VISIBLE);
									}
									Intent popUpIntent = new Intent(AlertHistoryActivity.this,
											ShiftHandoverPopupActivity.class);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
									popUpIntent.putExtra("infomsg", data.toLowerCase(Locale.getDefault()));
									forwardPopMsgString = data.toLowerCase(Locale.getDefault());

									startActivity(popUpIntent);

								}
							}
							catch (Exception ex)
							{
								TorvevikAlertApplication.torvevikLogger.writeErrorLog(
										"Exception in ShifHandover notification Data" + data, "PushReceiver",
										"onReceive()", ex);
							}
						}
					}

					else if (infoType == 4)
					{
						refreshAlarmList(true, 1);
						if (silencedOrCancelledAlarms == null)
						{
							silencedOrCancelledAlarms = new ArrayList<Integer>();
						}
						// The alert id is read again from the raw extra, because data was cut at
						// the TYPE marker. For "TYPE=4$ALERTID=17|" the id is 17. Duplicate ids
						// are added again.
						String data1 = intent.getStringExtra("ReceiveData").toUpperCase(Locale.getDefault());
						data1 = data1.substring(data1.indexOf("ALERTID=") + "ALERTID=".length(), data1.indexOf("|"));
						Integer i = Integer.parseInt(data1);
						silencedOrCancelledAlarms.add(i);

						// CLEAR_TOP brings an existing instance of this activity forward with the
						// REMOVE_POPUP action instead of stacking a new one.
						Intent i1 = new Intent(context, AlertHistoryActivity.class);
						i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
						i1.setAction("com.torvevik.alert.REMOVE_POPUP");
						PendingIntent intentCancel = PendingIntent.getActivity(context, 0, i1,
								PendingIntent.FLAG_UPDATE_CURRENT);
						// Reads this receiver's alertSetting field, set by an earlier sound or
						// alert event, and writes it to the static pushReceiver.
						pushReceiver.loopCount = alertSetting.ringPlayCount;

						try
						{
							intentCancel.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							e.printStackTrace();
						}
					}
				}

			}
			else if (intent.getAction().equals("com.torvevik.alert.NEW_ALERT"))
			{
				String alertData = "";
				PopupActivity.isNewAlarmReceived = true;
				refreshAlarmList(true, 1);

				// Clearing the list lets every bed get a reminder again after a new alert.
				displayReminder = null;
				displayReminder = new ArrayList<Integer>();

				try
				{
					alertData = intent.getStringExtra("ReceiveData");
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("New Alert Received Data=" + alertData,
							"PushReceiver", "onReceive()");

					String[] str = alertData.split("\\|");

					// The first segment is "unit:count:level". For "3:5:2|..." this gives
					// unitLevel 3, alertCount 5 and alertLevel 2.
					String[] split_sddel = str[0].split(":");
					unitLevel = Integer.parseInt(split_sddel[0]);
					alertLevel = Integer.parseInt(split_sddel[2]);
					// A lower number is more urgent, and currentAlertLevel starts at 100, so the
					// first alert always sets it. A more urgent alert stops a ring still playing
					// on a visible popup, so the next ring uses the new level's setting.
					if (alertLevel < currentAlertLevel)
					{
						PopupActivity.alertLevel = alertLevel;
						currentAlertLevel = alertLevel;
						if (!isRingPlayCompleted && isAlertVisible)
						{
							if (player != null)
							{
								player.release();
								player = null;
							}
						}

					}
					else if (isRingPlayCompleted && isAlertVisible)
					{
						currentAlertLevel = alertLevel;

					}

					// Alert level settings come from the unit or from the hospital, as chosen by the user
					if (!TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel)
					{
						// Levels are 1-based: level 1 reads index 0. A unitLevel of -1 falls back
						// to the hospital-wide settings.
						alertSetting = TorvevikAlertApplication.settings.alertSetting
								.get(currentAlertLevel - 1);
					}
					else
					{
						alertSetting = unitLevel == -1 ? TorvevikAlertApplication.settings.alertSetting
								.get(currentAlertLevel - 1) : TorvevikAlertUtils.getUnitAlertSetting(
								unitLevel, currentAlertLevel);
					}

					setDayNightSetting(alertSetting);

					Notification notification = new Notification(R.drawable.ic_notification,
							"New Alarm from Vocera", System.currentTimeMillis());
					notification.tickerText = "New Alarm";
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					alertCount = Integer.parseInt(split_sddel[1]);
					notification.number = alertCount;
					// Checks the ringtoneId field as it stands after setDayNightSetting, not the
					// id in alertSetting. DELETE_ALERT sets it to 0.
					if (ringtoneId != 0)
					{
						playRingtone(alertSetting);
					}
					notification.ledARGB = alertSetting.alertColor;
					notification.ledOnMS = 500;
					notification.ledOffMS = 1000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
					if (alertSetting.isVibrate)
					{
						notification.defaults = Notification.DEFAULT_VIBRATE;
					}

					Intent launchIntent = new Intent(context, AlertHistoryActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
					launchIntent.setAction("com.torvevik.alert.VIEW_ALERT");
					// With request code 0 and FLAG_UPDATE_CURRENT, every PendingIntent with the
					// same target and action is shared, and its extras are replaced.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// Dismissing the notification broadcasts this same NEW_ALERT intent again.
					notification.deleteIntent = PendingIntent.getBroadcast(AlertHistoryActivity.this, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.contentIntent = contentIntent;
					RemoteViews views = new RemoteViews("com.torvevik.alert", R.layout.notification_view);
					views.setImageViewResource(R.id.imgAlertLevel, R.drawable.ic_notification);
					views.setTextColor(R.id.lblAlertMessage, alertSetting.alertColor);
					views.setTextViewText(R.id.lblTime, new Date().toLocaleString());
					views.setTextColor(R.id.lblTime, 0);
					notification.contentView = views;
					// The fixed id replaces the previous new-alert notification; the running count
					// is shown through number.
					nm.notify(TorvevikConstants.NotificationIds.NEW_ALERT_ID, notification);

					Intent popUpIntent = new Intent(AlertHistoryActivity.this, PopupActivity.class);
					popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
					popUpIntent.putExtra("alertCount", alertCount);
					popUpIntent.putExtra("com.torvevik.alert.activities.color",
							alertSetting.alertColor + "");
					PopupActivity.alertLevelNumber = alertLevel;
					Log.d("AlertLevel", "PushReceiver: Level=" + PopupActivity.alertLevelNumber);
					PopupActivity.alertColor = alertSetting.alertColor + "";
					PopupActivity.remiderText = "";
					PopupActivity.isNewAlert = true;
					PopupActivity.close = false;
					PopupActivity.noUINotificationCount += 1;
					try
					{
						// A failure to acquire the lock is only logged, and the popup still opens.
						acquireFull();
					}
					catch (Exception ex)
					{
						TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while acquiring lock",
								"PushReceiver", "onReceive()", ex);
					}

					getApplicationContext().startActivity(popUpIntent);

				}
				catch (Exception ex1)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in New Alert Data=" + alertData,
							"PushReceiver", "onReceive()", ex1);
				}
			}
			else if (intent.getAction().equals("com.torvevik.alert.WIFI_STATUS"))
			{
				if (intent.getExtras() != null)
				{
					// Any status other than "Ok", ignoring case, is broadcast again as STATUS
					// "disConnected". The STATUS branch above then sends WiFiOFF.
					if (!intent.getExtras().getString("status").equalsIgnoreCase("Ok"))
					{
						Intent i = new Intent("com.torvevik.alert.STATUS");
						i.putExtra("status", "disConnected");
						sendBroadcast(i);
					}
				}
			}
			else if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
			{
				WifiManager wifi_service = (WifiManager) AlertHistoryActivity.this
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wifi_service.getConnectionInfo();

				// Asks the Wi-Fi service to reconnect when the supplicant has gone dormant.
				if (wifiinfo.getSupplicantState().compareTo(SupplicantState.DORMANT) == 0)
				{
					wifi_service.reconnect();
				}
			}

			else if (intent.getAction().equals("com.torvevik.alert.REMINDER_ALERT"))
			{

				// Reminders are skipped entirely while a new-alert popup is pending.
				if (!PopupActivity.isNewAlert)
				{
					alertInfo = reminderAlert;
					TorvevikAlertApplication.torvevikLogger.writeDebugLog("REMINDER ALERT for Alert=" + alertInfo.alertId,
							"PushReceiver", "onReceive()");
					if (displayReminder == null)
					{
						displayReminder = new ArrayList<Integer>();
					}
					// Only one reminder is shown per bed number until NEW_ALERT clears the list.
					if (!displayReminder.contains(alertInfo.patient.bedNo))
					{

						ispopup = false;
						// firstreminderAlert records the first reminder shown since the list was
						// last cleared.
						if (displayReminder.size() == 0)
						{
							firstreminderAlert = new AlertInfo();
							firstreminderAlert = alertInfo;
						}

						displayReminder.add(alertInfo.patient.bedNo);
						// Keeps the most urgent reminder level. A less urgent one replaces it only
						// when nothing is playing.
						if (alertInfo.alertLevel < reminderAlertLevel)
						{
							reminderAlertLevel = alertInfo.alertLevel;
						}
						else
						{
							if (player == null)
							{
								reminderAlertLevel = alertInfo.alertLevel;
							}
						}

						if (!TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel)
						{
							alertSetting = TorvevikAlertApplication.settings.alertSetting
									.get(reminderAlertLevel - 1);
						}
						else
						{
							// A unitId of -1 uses the hospital-wide settings, indexed from 1 as
							// for new alerts.
							alertSetting = alertInfo.patient.unitId == -1 ? TorvevikAlertApplication.settings.alertSetting
									.get(reminderAlertLevel - 1) : TorvevikAlertUtils.getUnitAlertSetting(
									alertInfo.patient.unitId, reminderAlertLevel);
						}

						setDayNightSetting(alertSetting);

						if (ringtoneId != 0)
						{
							playRingtone(alertSetting);
						}

						Notification notification = new Notification(R.drawable.ic_notification,
								"Reminder for Alarm from Vocera", System.currentTimeMillis());

						notification.flags = Notification.FLAG_AUTO_CANCEL;
						notification.ledARGB = 0xffff0000;
						notification.ledOnMS = 500;
						notification.ledOffMS = 1000;
						notification.flags |= Notification.FLAG_SHOW_LIGHTS;
						if (alertSetting.isVibrate)
						{
							notification.defaults = Notification.DEFAULT_VIBRATE;
						}

						Intent launchIntent = new Intent(context, AlertHistoryActivity.class);
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
						launchIntent.setAction("com.torvevik.alert.BATTERY_LOW");
						PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentIntent = contentIntent;
						RemoteViews views = new RemoteViews("com.torvevik.alert", R.layout.notification_view);
						String alertData = "Reminder for Alarm from Vocera";
						views.setTextViewText(R.id.lblAlertMessage, alertData);
						views.setImageViewResource(R.id.imgAlertLevel, R.drawable.ic_notification);
						views.setTextColor(R.id.lblAlertMessage, 0xff000000);
						views.setTextViewText(R.id.lblTime, new Date().toLocaleString());
						views.setTextColor(R.id.lblTime, 0);
						notification.contentView = views;
						nm.notify(TorvevikConstants.NotificationIds.REMINDER_ALERT, notification);

						Intent popUpIntent = new Intent(AlertHistoryActivity.this, PopupActivity.class);
						popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // CLEAR_TOP = 0x04000000
						popUpIntent.putExtra("com.torvevik.alert.activities.color",
								alertSetting.alertColor + "");
						PopupActivity.alertColor = alertInfo.setting.alertColor + "";
						PopupActivity.alertTime = "" + TorvevikAlertUtils.newDateFormat(alertInfo.time);
						PopupActivity.remiderText = "UNIT:: " + alertInfo.patient.unitName + " BED::" + "\n"
								+ alertInfo.patient.bedName + "Patient Name::" + "\n" + alertInfo.patient.patientName
								+ "\nTime:: " + PopupActivity.alertTime;
						PopupActivity.isNewAlert = false;
						PopupActivity.close = false;
						PopupActivity.reminderAlert = alertInfo;

						getApplicationContext().startActivity(popUpIntent);
						// The alarm list is refreshed after the popup starts, and isReminderShown
						// then stays true.
						refreshAlarmList(true, 1);
						isReminderShown = true;
					}
				}

			}

		}

	}
}
