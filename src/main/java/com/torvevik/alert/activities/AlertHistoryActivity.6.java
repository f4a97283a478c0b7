package com.torvevik.alert.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.R;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.util.TorvevikConstants;
import java.util.Calendar;

/**
 * statusCheck, popUpIntent, refreshAlertListThread and nm are static, so every instance of this
 * screen shares them.
 */
public class AlertHistoryActivity extends MainActivity implements AdapterView.OnItemClickListener,
        MediaPlayer.OnCompletionListener {

    public static boolean statusCheck = true;
    public static Intent popUpIntent = null;
    public static RefreshAlertListThread refreshAlertListThread = null;
    public static NotificationManager nm;
    public ImageView imgStatus = null;

    public class MyNetworkMonitor extends BroadcastReceiver {

        private long timeOfWifiError = 0;
        private int ringMode = 0;
        AudioManager audio = null;
        int currentNotificationValume = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            TorvevikAlertApplication.torvevikLogger.writeDebugLog("Network state changed", "MyNetworkMonitor", "onReceive()");
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                Log.e("abc", "NETWORK_STATE_CHANGED_ACTION");
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                info.getState().equals(NetworkInfo.State.CONNECTED);
            }


            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);

                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        imgStatus.setImageResource(R.drawable.green_dot);
                        break;
                    default:
                        break;
                }
            }
            if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                Log.e("abc", "android.net.wifi.supplicant.STATE_CHANGE == > " + wifiInfo.getSupplicantState().toString());
                // SupplicantState names are compared as strings, ignoring case.
                if (wifiInfo.getSupplicantState().toString().equalsIgnoreCase("DISCONNECTED")) {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.torvevik.alert.WiFiOFF");
                    sendBroadcast(intent1);
                    imgStatus.setImageResource(R.drawable.green_dot);

                    // Make sure the Wi-Fi error notification can be heard and felt
                    audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The ringer mode and notification volume are read before the changes below so
                    // the COMPLETED branch can put them back.
                    ringMode = audio.getRingerMode();
                    currentNotificationValume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    // A notification volume below 4 is raised to 8; 4 and above is left as the
                    // user set it.
                    if (currentNotificationValume < 4) {
                        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 8, 0);
                    }
                    if (audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) == AudioManager.VIBRATE_SETTING_OFF) {
                        audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON);
                    }
                    if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }

                    // A new notification is posted only on the first disconnect since the last
                    // COMPLETED state (timeOfWifiError is 0) or once wifiErrorTime minutes have
                    // passed since the last one. With wifiErrorTime 5, that is 5 * 60 * 1000 =
                    // 300000 ms, so repeat disconnects inside five minutes only adjust audio.
                    if (timeOfWifiError == 0 || System.currentTimeMillis() >= timeOfWifiError + (TorvevikAlertApplication.settings.wifiErrorTime * 60 * 1000)) {

                        timeOfWifiError = System.currentTimeMillis();
                        Notification notification = new Notification(android.R.drawable.stat_notify_error, "Wifi Status", timeOfWifiError);
                        notification.sound = Uri.parse("android.resource://com.torvevik.alert/raw/beep5");

                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        // Plain assignment replaces any earlier flags; FLAG_AUTO_CANCEL removes
                        // the notification when it is tapped.
                        notification.flags = Notification.FLAG_AUTO_CANCEL;

                        notification.setLatestEventInfo(context, "Torvevik", "Wifi coverage is not good enough.", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
                        nm.notify(TorvevikConstants.NotificationIds.WIFI_STATUS_ALERT_ID, notification);
                        if(refreshAlertListThread!=null){
                            refreshAlertListThread.setNetworkError(true);
                        }
                    }

                } else if(wifiInfo.getSupplicantState().toString().equalsIgnoreCase("COMPLETED")) {

                    // Clearing the timestamp lets the next disconnect notify at once instead of
                    // waiting out the interval.
                    timeOfWifiError = 0;
                    nm.cancel(TorvevikConstants.NotificationIds.WIFI_STATUS_ALERT_ID);
                    if(refreshAlertListThread!=null){
                        refreshAlertListThread.setNetworkError(false);
                    }
                    // audio stays null until this receiver has seen a disconnect, so settings are
                    // restored only after this receiver raised them.
                    if(audio!=null){
                        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentNotificationValume,  0);
                        audio.setRingerMode(ringMode);
                    }
                    statusCheck = true;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.torvevik.alert.WiFiON");
                    sendBroadcast(intent1);
                    imgStatus.setImageResource(R.drawable.green_dot);
                }
                // A dormant supplicant is asked to reconnect whether or not either branch above
                // ran.
                if (wifiInfo.getSupplicantState().compareTo(SupplicantState.DORMANT) == 0) {
                    wifi.reconnect();
                }
            }
            if (intent.getAction().equals("android.net.wifi.SUPPLICANT_CONNECTION_CHANGE_ACTION")) {
                Log.e("abc", "android.net.wifi.SUPPLICANT_CONNECTION_CHANGE_ACTION");
                if (intent.getStringExtra("status").equalsIgnoreCase("connected")) {
                    statusCheck = true;
                    Intent intent1 = new Intent();
                    intent1.setAction("com.torvevik.alert.WiFiON");
                    sendBroadcast(intent1);
                    imgStatus.setImageResource(R.drawable.green_dot);
                } else {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.torvevik.alert.WiFiOFF");
                    sendBroadcast(intent1);
                    imgStatus.setImageResource(R.drawable.green_dot);
                }
            }
        }

    }

    public static boolean failLogin = false;


    public class PopUpThread extends Thread {
        private boolean isStop = false;
        private int i = 0;

        /**
         * The flag is checked only between sleeps, so stopping can lag by up to two minutes.
         */
        public void setStop() {
            this.isStop = true;
        }

        @Override
        public void run() {
            try {
                while (!isStop) {
                    // The popup, list refresh and tone run on the UI thread; only the sleep runs
                    // on this worker, and i is touched only inside the posted Runnable.
                    AlertHistoryActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Under failLogin the level counter wraps after the third popup,
                                // so levels repeat 1, 2, 3, 1.
                                if (failLogin && i>=3) {
                                    i = 0;
                                }

                                // A popup is raised only while popUpIntent is null; this thread
                                // never sets it back to null, so later ticks do nothing until
                                // something else clears it.
                                if (popUpIntent == null) {

                                    popUpIntent = new Intent(AlertHistoryActivity.this, PopupActivity.class);
                                    popUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    popUpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    PopupActivity.isNewAlert = true;
                                    // i picks the alert level: 0 gives level 1, 1 gives level 2
                                    // and 2 gives level 3. The colour is stored as the decimal
                                    // string of an ARGB int, the same form that Color.parseColor
                                    // produces below.
                                    if (i == 0) {
                                        PopupActivity.alertColor = "-65536";
                                        PopupActivity.alertLevelNumber = 1;
                                    } else if (i == 1) {

                                        PopupActivity.alertColor = Color.parseColor("#FFA500") + "";
                                        PopupActivity.alertLevelNumber = 2;
                                    } else if (i == 2) {
                                        PopupActivity.alertColor = "-16776961";
                                        PopupActivity.alertLevelNumber = 3;
                                    }
                                    // Code to add an Alert in list of demo alerts when a popUp pops
                                    popUpIntent.putExtra("demoPopupAlertColorId", i);
                                    // i also indexes demoPopupAlertList, so that list's order must
                                    // match the levels above.
                                    AlertInfo demoAlert = LoginActivity.demoPopupAlertList.get(i);
                                    String time = (String) DateFormat.format("MM/dd/yyyy hh:mm:ss aa",
                                            Calendar.getInstance().getTime());
                                    demoAlert.time = time;
                                    // Add popUpAlertToAlertStore
                                    TorvevikAlertApplication.demoData.alertListForAlertHistory.add(0, demoAlert);
                                    refreshAlarmList(true, 1);

                                    getApplicationContext().startActivity(popUpIntent);
                                    myRingCtone(i);
                                    // The counter advances only after a popup was actually shown.
                                    i++;
                                }


                            } catch (Exception e) {
                            }

                        }
                    });

                    try {
                        // One tick every 120000 ms, that is every two minutes.
                        Thread.sleep(120000);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception ex) {
                if (ex != null) {
                    Log.e("Error", "Error occured while displaying demo alarms" + " PopupThread:run() " + ex.getMessage());
                }

            }
        }
    }

    public class PushReceiver extends BroadcastReceiver implements MediaPlayer.OnCompletionListener {

        public AlertSetting alertSetting;
        private int alertLevel = 1;
        private int unitLevel = -1;
        private int ringPlayCount = 1;
        private int ringtoneId = 0;
        private int ringtoneVolumn = 0;
        private int currentAlertLevel = 100;
        private int reminderAlertLevel = 100;

        public int loopCount = 1;
        public boolean isReminderShown = false;
        AlertInfo alertInfo = null;
        public boolean isRingPlayCompleted = false;


    }
}
