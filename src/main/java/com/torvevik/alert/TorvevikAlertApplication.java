/*
 * Holds process-wide state as public static fields that the activities share: settings, the
 * logged-in user, alert lists, WiFi info, the logger and the push-service handle. The
 * ServiceConnection below is the only code in this class that sets or clears the push-service
 * handle, and it does so when an activity binds the push client service with it.
 */
package com.torvevik.alert;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.LoginInfo;
import com.torvevik.alert.entity.SystemSettings;
import com.torvevik.alert.entity.WiFiInfo;
import com.torvevik.alert.services.ITorvevikPushClientService;
import com.torvevik.alert.util.DemoData;
import com.torvevik.alert.util.TorvevikAlertUtils;
import com.torvevik.alert.util.torveVikLogger;

import java.util.ArrayList;

public class TorvevikAlertApplication extends Application
{
	/**
	 * Shared by every screen; AlertHistoryMenu chooses its branches from isDemo,
	 * isForwardingEnabled, isToUnAssignOnLogout and isWakeLockEnabled held here.
	 */
	public static SystemSettings settings = new SystemSettings();

	public static LoginInfo loginUser = new LoginInfo();

	public static DemoData demoData = null;

	public static TorvevikAlertUtils.CleanUpThread cleanUpThread;

	// Alert List
	public static ArrayList<AlertInfo> alertList = null;

	public static ArrayList<AlertInfo> allAlertList = null;
	
	public static ArrayList<AlertInfo> allAlertListGlobal = null;

	// Acknowledged Alert List
	public static ArrayList<AlertInfo> acknowledgedAlertList = new ArrayList<AlertInfo>();

	// Push Client Service
	public static ITorvevikPushClientService iTorvevikPushClientService = null;

	public static WiFiInfo wiFiInfo = new WiFiInfo();

	public static boolean keepNetworkErrorDialog =false;
	
	public static String message= "";
	
	public static boolean networkErrorPopupVisible = false;
	
	/**
	 * Starts null; the error handlers in AlertHistoryMenu check it for null before writing to it.
	 */
	public static torveVikLogger torvevikLogger=null;
	
	/**
	 * When true, AlertHistoryMenu's back button starts AlertHistoryActivity before finishing and
	 * resets this to false, so the redirect happens once.
	 */
	public static boolean isFromPatientList=false;
	
	/**
	 * Only defers to the platform; the static fields above are initialised when the class loads,
	 * not here.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Binding is asynchronous. iTorvevikPushClientService is set only once onServiceConnected runs
	 * and goes back to null on disconnect, so callers must null-check before each use.
	 */
	public static ServiceConnection pushClientServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binderService)
		{
			// asInterface turns the raw binder into the AIDL interface that callers invoke, such
			// as setStatus.
			iTorvevikPushClientService = ITorvevikPushClientService.Stub.asInterface(binderService);
			Log.d("LoginScreen", "onServiceConnected()");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			iTorvevikPushClientService = null;
			Log.d("LoginScreen", "onServiceDisconnected");
		}
	};
}
