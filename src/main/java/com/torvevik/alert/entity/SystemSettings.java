/*
 * Application-wide settings: server address, port and SSL, refresh, timeout and retry intervals,
 * network and battery thresholds, demo and feature switches, escalation, forwarding and nurse
 * assignment options, log upload state, and global and per-unit alert sound settings. The
 * constructor sets every default, and LoginInfo reads isDemo from the application's shared
 * instance. With a fixed serialVersionUID, a stored copy restores the saved field values, and the
 * constructor does not run for it.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TimeZone;

public class SystemSettings implements Serializable {

	private static final long serialVersionUID = -3193910634429160757L;

	public boolean isForwardingEnabled, isManualEscalationSupported;
	public int reminderRefreshTime, networkHeartBitInterval;
	public boolean isWakeLockEnabled;
	public int screenTime;
	public boolean isDemo, isBedList;

	public String debug;

	public boolean isUseResourceLiveFile;
	public boolean showPatientName;
	public int deviceID;
	public int authenticationType;
	public boolean isAlertsSettingsChanged;
	public ArrayList<AlertSetting> alertSetting;
	public ArrayList<AlertSetting> unitAlertSetting;

	public int alertXMLVersion;

	public boolean showBedNoTitle;

	public String ipAddress;
	public boolean ssl;
	public boolean isBes;
	public int logoutTime; // in mins
	public String portNumber;
	public int downloadMin;
	public int batteryLevel;
	public int lowBatterySoundInterval;
	public boolean isTitleBedNo;
	public int scrollFactor;
	public int cursorVelocity;
	public int dataDeletionDays;
	public int wifiErrorTime;
	public int minWiFiStrenght;
	public int noCoverageRecheckTime;
	public int networkRefreshTime;
	public int alertListRefreshTime;

	public int NoUITimeout, NoUINotificationCount, noUIDialogTimeout;
	public int leadSpace;

	public int TIMEOFFSET;

	public boolean showGridDefault;

	public MenuSettings menuSettings;

	/**
	 * Display labels for the logout choices; the default logoutTime of 5 matches the first label.
	 * final fixes the array reference, but its elements can still be changed.
	 */
	public final String[] logoutTimeChoices = { "5 Min", "10 Min", "15 Min",
			"20 Min", "30 Min", "45 Min", "60 Min" };
	/**
	 * Choices run from 0 to 10; the default dataDeletionDays of 10 matches the last entry.
	 */
	public final String[] deletionDaysChoices = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "10" };

	public boolean isPhysicianEscalationEnabled;
	public boolean showAlertDetailOnNewAlert;
	public boolean isLiveStreamingAtHospLevelEnabled;
	public boolean isWaveformAutoResize;
	public String userRole;
	public boolean isBluetoothDisable, isGPSDisable;
	public int networkErrorRetryCount, netWorkErrorSleepInterval;
	public String preferredSSID;
	public int isOSWiFiIntents, forwardRequestTimeOut, networkErrorToneTime;
	public boolean isNetworkErrorPopUpVisible, isSecondaryNurseSupported;
	public int maxSecondaryNurseSupported;
	public boolean isTimestampEnabled,isForwardPerformed,isHandoverPerformed,isNetworkError,isExitPressed;
	public int reminderAlertTimeLimit, reminderAlertLimit, logUploadInterval;
	public boolean logOneSelected, islogFileOneUploaded,
			isLogFileTwoUploaded,IsUnAckManualEscalationEnabled;
	public boolean isToUnAssignOnLogout;
	public boolean isBedAssignmentCompulsory;
	public int autoLogoutOnWifiMinutes;

	public SystemSettings() {
		isForwardingEnabled = true;
		isManualEscalationSupported = true;
		reminderRefreshTime = 33;
		networkHeartBitInterval = 300;
		isWakeLockEnabled = false;
		screenTime = 20;
		isDemo = false;
		isBedList = false;

		debug = "INFO";

		isUseResourceLiveFile = true;
		showPatientName = false;
		deviceID = 0;
		authenticationType = 1;
		isAlertsSettingsChanged = false;
		// The alert sound lists start null, not empty, so readers must check for null before
		// iterating.
		alertSetting = null;
		unitAlertSetting = null;

		alertXMLVersion = 0;
		showBedNoTitle = true;

		ipAddress = "";
		ssl = true;
		isBes = true;
		logoutTime = 5; // in mins
		portNumber = "";
		downloadMin = 60;
		batteryLevel = 5;
		lowBatterySoundInterval = 5;
		isTitleBedNo = true;
		scrollFactor = 10;
		cursorVelocity = 10;
		dataDeletionDays = 10;
		wifiErrorTime = 10;
		minWiFiStrenght = -90;
		noCoverageRecheckTime = 10;
		networkRefreshTime = 60;
		alertListRefreshTime = 60;

		NoUITimeout = 30;
		NoUINotificationCount = 30;
		noUIDialogTimeout = 5;
		leadSpace = 200;

		// Raw offset of the default time zone in milliseconds, taken when the object is built and
		// without daylight saving; a deserialized copy keeps the value from when it was saved.
		TIMEOFFSET = TimeZone.getDefault().getRawOffset();

		showGridDefault = true;

		// Starts with every menu item hidden.
		menuSettings = new MenuSettings();

		isPhysicianEscalationEnabled = true;
		showAlertDetailOnNewAlert = true;

		isLiveStreamingAtHospLevelEnabled = false;

		isWaveformAutoResize = false;
		userRole = "";

		isBluetoothDisable = false;
		isGPSDisable = false;

		networkErrorRetryCount = 3;
		netWorkErrorSleepInterval = 10;
		preferredSSID = "";
		isOSWiFiIntents = 0;
		forwardRequestTimeOut = 5;
		networkErrorToneTime = 3;
		isNetworkErrorPopUpVisible = false;
		isSecondaryNurseSupported = true;
		maxSecondaryNurseSupported = 0;
		isTimestampEnabled = true;
		isForwardPerformed = false;;
		isHandoverPerformed=false;
		isNetworkError=false;
		isExitPressed=false;

		reminderAlertTimeLimit = 5;
		reminderAlertLimit = 5;
		logUploadInterval = 10;
		logOneSelected = true;
		islogFileOneUploaded = false;
		isLogFileTwoUploaded = false;
		IsUnAckManualEscalationEnabled = false;
		isToUnAssignOnLogout = false;
		isBedAssignmentCompulsory = false;
		autoLogoutOnWifiMinutes = 0;

	}
}
