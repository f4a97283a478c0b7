/*
 * Turns SOAP responses from the alert server, received as ksoap2 SoapObject trees, into
 * application state and entity objects. The login parser writes its values straight into the
 * shared static TorvevikAlertApplication.loginUser, settings and wiFiInfo objects. The list and
 * detail parsers build AlertInfo, BedInfo, BedGroupInfo, PatientInfo and similar objects, and read
 * some of that login state as they go, such as the user ID, the alert-level settings and the
 * maximum number of secondary nurses. So the login response and the alert-setting load must be
 * parsed before alerts or bed assignments. Required fields are parsed outside any try, so a
 * missing property or a non-numeric value throws. Optional fields sit in their own catch blocks,
 * which log the failure and keep the earlier value. Base64 payloads are decoded and passed to
 * DataManager to be stored.
 */
package com.torvevik.alert.network;

import android.content.Context;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.entity.BedGroupInfo;
import com.torvevik.alert.entity.BedInfo;
import com.torvevik.alert.entity.EcgInfo;
import com.torvevik.alert.entity.ForwardUserInfo;
import com.torvevik.alert.entity.PatientInfo;
import com.torvevik.alert.entity.UnitInfo;
import com.torvevik.alert.entity.VitalInfo;
import com.torvevik.alert.util.DataManager;
import com.torvevik.alert.util.TorvevikAlertUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Class to parse web service response
 */
public class WSParser {
	
	/**
	 * Returns the server's IsAuthenticated text unchanged, for example "true" or "false", and
	 * copies the login response into loginUser and settings along the way. The method has no catch
	 * of its own. Any required property that is missing, or any parseInt on text that isn't a
	 * number, throws to the caller, and every field assigned before that point keeps its new
	 * value.
	 */
	public String parseAuthenticateMobileUser(SoapObject result) {
		// Stays "false" when the response is null or has no properties, so the caller sees the
		// same text as a rejected login.
		String status="false";
		if(result!=null && result.getPropertyCount() > 0) {
			// Property 0 holds the whole user and settings object. The cast assumes it is a
			// complex element, not a primitive.
			SoapObject soapObject = (SoapObject) result.getProperty(0);

			try{
				// The full settings dump is logged only outside demo mode. Any exception raised
				// while logging is caught here and noted with Log.d, so authentication parsing
				// goes on.
				if(!TorvevikAlertApplication.settings.isDemo){
					TorvevikAlertApplication.torvevikLogger.writeInfoLog("Settings received from server\n" + soapObject.toString(), "WSParser", "parseAuthenticateMobileUser()");
				}
			}catch(Exception e){
				Log.d("voceraLog", "parseAuthenticateMobileUser(): no settings received, exception"+ e);
			}

			// The session ID and the authentication flag are stored even for a failed login, so
			// later calls always see the latest server answer.
			TorvevikAlertApplication.loginUser.sessionId=(soapObject.getProperty("SessionID")).toString();
			TorvevikAlertApplication.loginUser.isAuthenticated=soapObject.getProperty("IsAuthenticated").toString();
			status=TorvevikAlertApplication.loginUser.isAuthenticated;
			
			// The remaining user, menu, handheld and WiFi settings are copied only when a real
			// session ID came back. An empty ID, or the "anyType{}" text that marks an empty
			// element, skips all of them and leaves the earlier values in place.
			if(!TorvevikAlertApplication.loginUser.sessionId.equals("") && !TorvevikAlertApplication.loginUser.sessionId.equals("anyType{}")) {
				TorvevikAlertApplication.loginUser.userLocale=(soapObject.getProperty("UserLocale")).toString();
				TorvevikAlertApplication.settings.isLiveStreamingAtHospLevelEnabled = soapObject.getProperty("IsLiveStreamEnabled").toString().equalsIgnoreCase("true");
				TorvevikAlertApplication.loginUser.userTimeZone=(soapObject.getProperty("UserTimeZone")).toString();
				TorvevikAlertApplication.loginUser.userMobileNumber=(soapObject.getProperty("UserMobileNumber")).toString();
				// Screen size and the IDs below are required integers. Empty or non-numeric text
				// throws NumberFormatException out of the method.
				TorvevikAlertApplication.loginUser.screenHeight=Integer.parseInt((soapObject.getProperty("ScreenHeight")).toString());
				TorvevikAlertApplication.loginUser.screenWidth=Integer.parseInt((soapObject.getProperty("ScreenWidth")).toString());
				TorvevikAlertApplication.loginUser.mobileTypeId=Integer.parseInt(soapObject.getProperty("MobileTypeId").toString());
				TorvevikAlertApplication.loginUser.userID=Integer.parseInt(soapObject.getProperty("UserID").toString());
				TorvevikAlertApplication.loginUser.employeeID=Integer.parseInt(soapObject.getProperty("EmployeeID").toString());
				// Each boolean flag uses equalsIgnoreCase("true"), so "True" and "TRUE" also count
				// as set, and any other text, including empty, clears the flag.
				TorvevikAlertApplication.loginUser.isPasswordExpired=soapObject.getProperty("IsPasswordExpired").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.loginUser.minLength=Integer.parseInt(soapObject.getProperty("MinLength").toString());
				TorvevikAlertApplication.loginUser.isSpecialChar=soapObject.getProperty("IsSpecialChar").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.loginUser.isCapitalChar=soapObject.getProperty("IsCapitalChar").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.loginUser.isNumberChar=soapObject.getProperty("IsNumberChar").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.loginUser.isTempPassword=soapObject.getProperty("IsTempPassword").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel = soapObject.getProperty("IsAlertSettingsAtUnitLevel").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.loginUser.hospitalID=Integer.parseInt(soapObject.getProperty("HospitalID").toString());
				TorvevikAlertApplication.loginUser.hospitalName=soapObject.getProperty("HospitalName").toString();
				TorvevikAlertApplication.loginUser.userFirstName=soapObject.getProperty("FirstName").toString();
				TorvevikAlertApplication.loginUser.userLastName=soapObject.getProperty("LastName").toString();
				TorvevikAlertApplication.loginUser.isSetAsForward =soapObject.getProperty("IsForwardingON").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.settings.isAlertsSettingsChanged=soapObject.getProperty("IsAlertsSettingsChanged").toString().equalsIgnoreCase("true")?true:false;
				// The alert configuration version is stored as an integer next to the changed-flag
				// above.
				TorvevikAlertApplication.settings.alertXMLVersion=Integer.parseInt(soapObject.getProperty("AlertConfigVersion").toString());
				// Menu and timing values come from this nested HandheldSettings object. If the
				// element is missing or is not complex, the cast or the lookups below throw.
				SoapObject handheldSettings=(SoapObject)soapObject.getProperty("HandheldSettings");		
				// The reminder interval replaces the current value only when it is non-empty and
				// parses to a non-zero number. "0" keeps the existing interval, and non-numeric
				// text throws, since this check has no catch. For example, "30" sets
				// reminderRefreshTime to 30 and logs "every 30 seconds".
				if(handheldSettings.getProperty("ReminderRefreshTime").toString().equalsIgnoreCase(null)==false 
						&& handheldSettings.getProperty("ReminderRefreshTime").toString().equalsIgnoreCase("")==false
						&& Integer.parseInt(handheldSettings.getProperty("ReminderRefreshTime").toString())!=0){
					TorvevikAlertApplication.settings.reminderRefreshTime=Integer.parseInt(handheldSettings.getProperty("ReminderRefreshTime").toString());
					TorvevikAlertApplication.torvevikLogger.writeInfoLog("Unacknowledged alarms will be checked after every "+ TorvevikAlertApplication.settings.reminderRefreshTime + " seconds" , "WSParser", "parseAuthenticateMobileUser()");
				}			
				TorvevikAlertApplication.settings.menuSettings.showRefresh = handheldSettings.getProperty("m_Refresh").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.settings.menuSettings.showSetting = handheldSettings.getProperty("m_Settings").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.settings.menuSettings.showView = handheldSettings.getProperty("m_View").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.settings.menuSettings.showGrid = handheldSettings.getProperty("m_Grid").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.settings.menuSettings.showXYScale = handheldSettings.getProperty("m_XYScale").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.settings.menuSettings.showLeadSeletion = handheldSettings.getProperty("m_LeadSelection").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.settings.menuSettings.showCaliper = handheldSettings.getProperty("m_Caliper").toString().equalsIgnoreCase("true")?true:false;
				TorvevikAlertApplication.settings.showGridDefault  = handheldSettings.getProperty("m_GridDefault").toString().equalsIgnoreCase("true")?true:false;
				// BatteryLevel is optional. A missing or non-numeric value is logged, and
				// batteryLevel keeps its earlier value.
				try
				{
					TorvevikAlertApplication.settings.batteryLevel  = Integer.valueOf(handheldSettings.getProperty("BatteryLevel").toString());
					
				}
				catch(Exception e)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in handheld setting:BatteryLevel " , "WSParser", "parseAuthenticateMobileUser", e);
					
				}
				try
				{
					// The low-battery sound interval follows the same non-empty and non-zero rule,
					// but inside a try, so bad text is logged instead of aborting the login parse.
					if(handheldSettings.getProperty("LowBatterySoundInterval").toString().equalsIgnoreCase("")==false
							&& handheldSettings.getProperty("LowBatterySoundInterval").toString().equalsIgnoreCase(null)==false
							&& Integer.parseInt(handheldSettings.getProperty("LowBatterySoundInterval").toString())!=0){
						TorvevikAlertApplication.settings.lowBatterySoundInterval   = Integer.valueOf(handheldSettings.getProperty("LowBatterySoundInterval").toString());
					}
				}
				catch(Exception e)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in handheld setting:LowBatterySoundInterval", "WSParser", "parseAuthenticateMobileUser", e);
					
				}
				TorvevikAlertApplication.settings.isForwardingEnabled  = handheldSettings.getProperty("m_IsForwardingEnabled").toString().equalsIgnoreCase("true")?true:false;

				// Disable bluetooth as per the setting value
				try
				{
					// Bluetooth disabling is read in its own try, so a missing property only logs
					// an error and leaves the flag unchanged.
					TorvevikAlertApplication.settings.isBluetoothDisable  = handheldSettings.getProperty("IsToDisableBluetooth").toString().equalsIgnoreCase("true")?true:false;
				}
				catch(Exception e)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in handheld setting:IsToDisableBluetooth ", "WSParser", "parseAuthenticateMobileUser", e);
					
				}

				// Manual escalation support is a required flag. A missing property here throws out
				// of the method.
				TorvevikAlertApplication.settings.isManualEscalationSupported = soapObject.getProperty("IsManualEscalationSupported").toString().equalsIgnoreCase("true")?true:false;
				
				try
				{
					// The unacknowledged-escalation flag is optional. Any exception is dropped
					// without a log entry, and the flag keeps its earlier value.
					TorvevikAlertApplication.settings.IsUnAckManualEscalationEnabled = soapObject.getProperty("IsUnAckManualEscalationEnabled").toString().equalsIgnoreCase("true")?true:false;
					Log.d("Escalate","IsUnAckManualEscalationEnabled"+soapObject.getProperty("IsUnAckManualEscalationEnabled").toString().equalsIgnoreCase("true"));
				}
				catch(Exception e){

				}

				// The minimum WiFi strength is required and must parse as an integer.
				TorvevikAlertApplication.settings.minWiFiStrenght = Integer.parseInt(soapObject.getProperty("MinWiFiStrength").toString());

				TorvevikAlertApplication.settings.showAlertDetailOnNewAlert = soapObject.getProperty("ShowAlertDetailOnNewAlert").toString().equalsIgnoreCase("true")?true:false;

				TorvevikAlertApplication.settings.isWaveformAutoResize = soapObject.getProperty("IsToAutoResize").toString().equalsIgnoreCase("true")?true:false;

				// Log level
				TorvevikAlertApplication.settings.debug = soapObject.getProperty("LogLevel").toString();

				try
				{
					// Unlike the reminder check, parseInt runs first here. Empty text therefore
					// throws NumberFormatException, which is caught and logged, and
					// netWorkErrorSleepInterval stays unchanged. Zero also leaves it unchanged.
					if(Integer.parseInt(soapObject.getProperty("NetworkStrengthRetryInterval").toString())!=0
							&& soapObject.getProperty("NetworkStrengthRetryInterval").toString().equalsIgnoreCase(null)==false 
							&& soapObject.getProperty("NetworkStrengthRetryInterval").toString().equalsIgnoreCase("")==false){
						TorvevikAlertApplication.settings.netWorkErrorSleepInterval = Integer.parseInt(soapObject.getProperty("NetworkStrengthRetryInterval").toString());
					}
				}
				catch(Exception e)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in handheld setting: NetworkStrengthRetryInterval", "WSParser", "parseAuthenticateMobileUser", e);
					
				}

				// These retry, no-UI, secondary-nurse, forwarding and tone values are required
				// integers. Each throws out of the method on missing or non-numeric text.
				TorvevikAlertApplication.settings.networkErrorRetryCount = Integer.parseInt(soapObject.getProperty("NetworkStrengthRetryCount").toString());
				TorvevikAlertApplication.settings.NoUITimeout = Integer.parseInt(soapObject.getProperty("NoUITimeout").toString());
				TorvevikAlertApplication.settings.NoUINotificationCount = Integer.parseInt(soapObject.getProperty("NoUINotificationCount").toString());
				TorvevikAlertApplication.settings.noUIDialogTimeout = Integer.parseInt(soapObject.getProperty("NoUIDialogTimeout").toString());
				TorvevikAlertApplication.settings.isWakeLockEnabled = soapObject.getProperty("WakeLock").toString().equalsIgnoreCase("true")?true:false;

				TorvevikAlertApplication.settings.isSecondaryNurseSupported = soapObject.getProperty("IsSecondaryNurseSupported").toString().equalsIgnoreCase("true")?true:false;
				// Later bed parsers loop up to this count over the split secondary-nurse lists.
				// Each bed must therefore carry at least this many pipe-separated entries.
				TorvevikAlertApplication.settings.maxSecondaryNurseSupported = Integer.parseInt(soapObject.getProperty("MaxSecondaryNurseSupported").toString());

				TorvevikAlertApplication.settings.forwardRequestTimeOut = Integer.parseInt(soapObject.getProperty("ForwardRequestTimeOut").toString());


				TorvevikAlertApplication.settings.networkErrorToneTime = Integer.parseInt(soapObject.getProperty("NetworkErrorToneTime").toString());

				TorvevikAlertApplication.settings.userRole = soapObject.getProperty("UserRole").toString();

				// The heartbeat interval used for the WiFi strength check follows the parse-first
				// pattern. Empty or non-numeric text is logged and ignored, and zero keeps the
				// current interval.
				try{
					// WiFi strength check interval
					if(Integer.parseInt(handheldSettings.getProperty("NetworkHeartBitInterval").toString())!=0
							&& handheldSettings.getProperty("NetworkHeartBitInterval").toString().equalsIgnoreCase(null)==false
							&& handheldSettings.getProperty("NetworkHeartBitInterval").toString().equalsIgnoreCase("")==false){
						TorvevikAlertApplication.settings.networkHeartBitInterval=Integer.parseInt(handheldSettings.getProperty("NetworkHeartBitInterval").toString());
						TorvevikAlertApplication.torvevikLogger.writeInfoLog("WiFi strength will be checked after every "+ TorvevikAlertApplication.settings.networkHeartBitInterval + " seconds" , "WSParser", "parseAuthenticateMobileUser()");
					}
				}

				catch(Exception e)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in handheld setting: NetworkHeartBitInterval", "WSParser", "parseAuthenticateMobileUser", e);
					
				}
				// Showing patient names is optional. Failures are ignored silently and the flag is
				// left as it was.
				try{
					TorvevikAlertApplication.settings.showPatientName = handheldSettings.getProperty("m_ShowPatientName").toString().equalsIgnoreCase("true")?true:false;
				}
				catch(Exception ex){
					
				}
				// The polling, download, deletion, scrolling and refresh values are taken from the
				// server only when the settings menu is hidden. When the user can open settings,
				// the locally held values stay as they are.
				if(TorvevikAlertApplication.settings.menuSettings.showSetting==false)
				{
					TorvevikAlertApplication.settings.logoutTime = Integer.parseInt(handheldSettings.getProperty("m_PollingInterval").toString());
					TorvevikAlertApplication.settings.downloadMin = Integer.parseInt(handheldSettings.getProperty("m_DownloadMinutes").toString());
					TorvevikAlertApplication.settings.dataDeletionDays = Integer.parseInt(handheldSettings.getProperty("m_DataDeletionDays").toString());
					TorvevikAlertApplication.settings.scrollFactor = Integer.parseInt(handheldSettings.getProperty("m_ScrollingFactor").toString());
					TorvevikAlertApplication.settings.cursorVelocity = Integer.parseInt(handheldSettings.getProperty("m_CursorVelocity").toString());
					// The list refresh time is applied only when non-empty and non-zero, and then
					// logged. For example, "60" sets alertListRefreshTime to 60.
					if(handheldSettings.getProperty("m_ListRefreshTime").toString().equalsIgnoreCase("")==false
							&& handheldSettings.getProperty("m_ListRefreshTime").toString().equalsIgnoreCase(null)==false
							&& Integer.parseInt(handheldSettings.getProperty("m_ListRefreshTime").toString())!=0 ){
						TorvevikAlertApplication.settings.alertListRefreshTime=Integer.parseInt(handheldSettings.getProperty("m_ListRefreshTime").toString());
						TorvevikAlertApplication.torvevikLogger.writeInfoLog("Alarm list will be checked after every "+ TorvevikAlertApplication.settings.alertListRefreshTime + " seconds" , "WSParser", "parseAuthenticateMobileUser()");
					}
					// The push/notification sleep interval uses the same non-empty and non-zero
					// rule, and is logged when applied.
					if(handheldSettings.getProperty("m_NetworkRefreshTime").toString().equalsIgnoreCase("")==false
							&& handheldSettings.getProperty("m_NetworkRefreshTime").toString().equalsIgnoreCase(null)==false
							&& Integer.parseInt(handheldSettings.getProperty("m_NetworkRefreshTime").toString())!=0){
						TorvevikAlertApplication.settings.networkRefreshTime=Integer.parseInt(handheldSettings.getProperty("m_NetworkRefreshTime").toString());
						TorvevikAlertApplication.torvevikLogger.writeInfoLog("Push/Notification service sleep interval  is "+ TorvevikAlertApplication.settings.networkRefreshTime + " seconds" , "WSParser", "parseAuthenticateMobileUser()");
					}
				}

				// These two values are read whatever showSetting is, and both are required
				// integers.
				TorvevikAlertApplication.settings.wifiErrorTime = Integer.parseInt(handheldSettings.getProperty("m_WiFiErrorTime").toString());
				TorvevikAlertApplication.settings.TIMEOFFSET = Integer.parseInt(soapObject.getProperty("TimeZoneoffSet").toString());
				TorvevikAlertApplication.settings.isPhysicianEscalationEnabled = handheldSettings.getProperty("m_IsPhysicianEscalationEnabled").toString().equalsIgnoreCase("true")?true:false;

				try
				{
					// The whole WifiInformation block sits in one try. A failure part way through
					// is logged, and the wiFiInfo fields already assigned keep their new values.
					SoapObject wiFiSettings = (SoapObject)soapObject.getProperty("WifiInformation");
					TorvevikAlertApplication.wiFiInfo.enableWifiManager = wiFiSettings.getProperty("EnableWifiManager").toString().equalsIgnoreCase("true")?true:false;
					// The switching parameters below are read only when the WiFi manager is
					// enabled. Otherwise wiFiInfo keeps its earlier values.
					if(TorvevikAlertApplication.wiFiInfo.enableWifiManager)
					{
						TorvevikAlertApplication.wiFiInfo.minSwitchingDelta = Integer.parseInt(wiFiSettings.getProperty("MinSwitchingDelta").toString());
						// The polling frequency is parse-first, as the retry intervals are. Empty
						// or non-numeric text jumps to the outer WiFi catch and skips the
						// remaining WiFi fields. Zero only keeps the current frequency.
						if(Integer.parseInt(wiFiSettings.getProperty("PollingFrequency").toString())!=0
								&& wiFiSettings.getProperty("PollingFrequency").toString().equalsIgnoreCase(null)==false
								&& wiFiSettings.getProperty("PollingFrequency").toString().equalsIgnoreCase("")==false)
						{
							TorvevikAlertApplication.wiFiInfo.pollingFrequency = Integer.parseInt(wiFiSettings.getProperty("PollingFrequency").toString());
							TorvevikAlertApplication.torvevikLogger.writeInfoLog("WiFi switching thread sleeps for  "+ TorvevikAlertApplication.wiFiInfo.pollingFrequency + " seconds" , "WSParser", "parseAuthenticateMobileUser()");
						}
						TorvevikAlertApplication.wiFiInfo.preferredNetwork = wiFiSettings.getProperty("PreferredNetwork").toString();
						TorvevikAlertApplication.wiFiInfo.roamingSignalStrength = Integer.parseInt(wiFiSettings.getProperty("RoamingSignalStrength").toString());
						TorvevikAlertApplication.wiFiInfo.minimumUsableSignalStrength = Integer.parseInt(wiFiSettings.getProperty("MinimumUsableSignalStrength").toString());
						TorvevikAlertApplication.wiFiInfo.usableSignalRetries = Integer.parseInt(wiFiSettings.getProperty("UsableSignalRetries").toString());
						try
						{
							// The access-point switch delay has its own try, so bad text here is
							// logged without skipping the reset and strength settings that follow.
							if(Integer.parseInt(wiFiSettings.getProperty("PollingDelay_APSwitch").toString())!=0
									&& wiFiSettings.getProperty("PollingDelay_APSwitch").toString().equalsIgnoreCase(null)==false
									&& wiFiSettings.getProperty("PollingDelay_APSwitch").toString().equalsIgnoreCase("")==false)
							{
								TorvevikAlertApplication.wiFiInfo.pollingDelay_APSwitch = Integer.parseInt(wiFiSettings.getProperty("PollingDelay_APSwitch").toString());
								TorvevikAlertApplication.torvevikLogger.writeInfoLog("Access Point sleep interval is  "+ TorvevikAlertApplication.wiFiInfo.pollingDelay_APSwitch + " seconds" , "WSParser", "parseAuthenticateMobileUser()");
							}
						}
						catch(Exception e)
						{
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in handheld setting: PollingDelay_APSwitch", "WSParser", "parseAuthenticateMobileUser", e);
						}
						// The WiFi reset flag and the minimum switching strength are optional, and
						// any failure is ignored silently.
						try
						{
							TorvevikAlertApplication.wiFiInfo.isResetWiFi = wiFiSettings.getProperty("IsToResetWifi").toString().equalsIgnoreCase("true")?true:false;
						}
						catch(Exception e)
						{

						}
						try
						{
							TorvevikAlertApplication.wiFiInfo.minSwitchingSignalStrength = Integer.parseInt(wiFiSettings.getProperty("MinSwitchingSignalStrength").toString());
						}
						catch(Exception e)
						{

						}
					}
				}
				catch(Exception e)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in WiFi settings", "WSParser", "parseAuthenticateMobileUser()", e);
				}

				try
				{
					// Each of the three limits replaces the current value only when it parses to
					// more than zero. "0" or "-5" keeps the existing limit. One try covers all
					// three, so a bad ReminderAlertTimeLimit also skips ReminderAlertLimit and
					// LogUploadInterval.
					if(Integer.parseInt(soapObject.getProperty("ReminderAlertTimeLimit").toString())>0)
					{
						TorvevikAlertApplication.settings.reminderAlertTimeLimit = Integer.parseInt(soapObject.getProperty("ReminderAlertTimeLimit").toString());
					}
					if(Integer.parseInt(soapObject.getProperty("ReminderAlertLimit").toString())>0)
					{
						TorvevikAlertApplication.settings.reminderAlertLimit = Integer.parseInt(soapObject.getProperty("ReminderAlertLimit").toString());
					}

					if(Integer.parseInt(soapObject.getProperty("LogUploadInterval").toString())>0)
					{
						TorvevikAlertApplication.settings.logUploadInterval = Integer.parseInt(soapObject.getProperty("LogUploadInterval").toString());
					}
				}
				catch(Exception e)
				{
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception in reminder parameters", "WSParse", "parseAuthenticateMobileUser()", e);
				}
				try
				{
					// The unassign-on-logout and compulsory-assignment flags each have their own
					// try. A failure is only reported through Log.e.
					TorvevikAlertApplication.settings.isToUnAssignOnLogout =soapObject.getProperty("IsToUnAssignOnLogout").toString().equalsIgnoreCase("true")?true:false;
				}
				catch(Exception e)
				{
					Log.e("Error", "Exception in parsing unassign all beds setting");
				}

				try
				{
					TorvevikAlertApplication.settings.isBedAssignmentCompulsory =soapObject.getProperty("IsBedAssignmentCompulsory").toString().equalsIgnoreCase("true")?true:false;
				}
				catch(Exception e)
				{
					Log.e("Error", "Exception in parsing compulsory bed assignment setting");
				}
				// Auto logout when there is no WiFi
				try
				{
					// This is the number of minutes without WiFi before automatic logout. Missing
					// or non-numeric text is reported through Log.e, and the setting keeps its
					// earlier value.
					TorvevikAlertApplication.settings.autoLogoutOnWifiMinutes = Integer.parseInt(soapObject.getProperty("AutoLogoutOnNoWifiTime").toString()+"");
				}
				catch(Exception e)
				{
					Log.e("Error", "Exception in autologout on wifi settings");
				}
			}
		}
		return status;
	}

	/**
	 * Returns true only when the first property's text is exactly "true", case-sensitive, and in
	 * that case clears the stored user name and session ID. Any other text returns false and
	 * leaves the login state alone. So does any exception, such as a null response or a complex
	 * property that fails the SoapPrimitive cast, which is also logged.
	 */
	public boolean parseLogoutUserSession(SoapObject logoutUserInfoResult)
	{
		boolean status;
		try
		{
			String logout=new String();
			SoapPrimitive result=(SoapPrimitive)logoutUserInfoResult.getProperty(0);	
			logout=result.toString();
			if(logout.equals("true"))
			{
				TorvevikAlertApplication.loginUser.userName = "";
				TorvevikAlertApplication.loginUser.sessionId = "";
				status = true;
			}
			else
			{
				status = false;
			}

		}
		catch(Exception e)
		{
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while logout", "WSParser", "parseLogoutUserSession", e);
			status = false;
		}
		return status;
	}

	/**
	 * Returns the text of the first primitive property, or an empty string when the response is
	 * null or has no properties. A complex property 0 makes the cast throw.
	 */
	public String parseUnassignSecondary(SoapObject result)
	{	
		String status = "";
		SoapPrimitive soapObject;
		if(result!=null && result.getPropertyCount()>0)
		{
			soapObject=(SoapPrimitive) result.getProperty(0);
			status = soapObject.toString();
		}
		return status;
	}

	/**
	 * Fills the alert passed in, or a new AlertInfo when it is null, from the detail element at
	 * property 0, and returns it. Any non-SoapObject result, null included, returns null. Fields
	 * guarded by "[]" keep their earlier contents when absent. Core fields are parsed without
	 * guards, and a failure there is logged and rethrown, leaving the alert partly filled. The
	 * nested PatientInfo section is tolerant and only logs its failures.
	 */
	public AlertInfo parseAlertDetail(Object result,AlertInfo alert) throws Exception {
		if(result!=null && result instanceof SoapObject) {
			SoapObject alarmInfo=(SoapObject)((SoapObject)result).getProperty(0);

			if(alert==null) {
				alert=new AlertInfo();
			}

			Log.d("VitalTime", "AlarmInfo:"+alarmInfo.toString());
			try {
				// A value of "[]" means the field was not sent, so the alert keeps what it already
				// held for it. The "" prefix makes every stored value a new String.
				if(alarmInfo.getProperty("Description").toString().equals("[]")==false)
					alert.description=""+alarmInfo.getProperty("Description").toString();
				if(alarmInfo.getProperty("SenderName").toString().equals("[]")==false)
					alert.forwardInfo.senderName=""+alarmInfo.getProperty("SenderName").toString();
				if(alarmInfo.getProperty("AlertReason").toString().equals("[]")==false)
					alert.alertReason=""+alarmInfo.getProperty("AlertReason").toString();
				if(alarmInfo.getProperty("AlertType").toString().equals("[]")==false)
					alert.alertType=""+alarmInfo.getProperty("AlertType").toString();
				if(alarmInfo.getProperty("Comments").toString().equals("[]")==false)
					alert.comment=""+alarmInfo.getProperty("Comments").toString();
				if(alarmInfo.getProperty("Diagnosis").toString().equals("[]")==false)
					alert.diagnosis=""+alarmInfo.getProperty("Diagnosis").toString();
				if(alarmInfo.getProperty("Instruction").toString().equals("[]")==false)
					alert.instruction=""+alarmInfo.getProperty("Instruction").toString();
				if(alarmInfo.getProperty("Prescription").toString().equals("[]")==false)
					alert.prescription=""+alarmInfo.getProperty("Prescription").toString();
				// These fields are copied with no guard, so an empty element is stored as its
				// literal "anyType{}" text.
				alert.callBackNumber=""+alarmInfo.getProperty("CallBackNumber").toString();
				alert.forwardInfo.forwarderName=""+alarmInfo.getProperty("ForwarderName").toString();
				alert.forwardInfo.receiverName=""+alarmInfo.getProperty("ReceiverName").toString();
				alert.alertStatus=""+alarmInfo.getProperty("AlertStatus").toString();
				alert.forwardInfo.alertGenerationDate=""+alarmInfo.getProperty("AlertGenerationDate").toString();
				// Only the generation date goes through parseDate. The received and processed
				// dates are kept exactly as the server sent them.
				alert.forwardInfo.alertGenerationDate=TorvevikAlertUtils.parseDate(alert.forwardInfo.alertGenerationDate);
				alert.forwardInfo.alertReceivedDate=""+alarmInfo.getProperty("AlertReceivedDate").toString();
				alert.forwardInfo.alertProcessedDate=""+alarmInfo.getProperty("AlertProcessedDate").toString();
				alert.forwardInfo.alertSenderId=Integer.parseInt(alarmInfo.getProperty("AlertSenderId").toString());
				alert.imageFileCount = Integer.parseInt(alarmInfo.getProperty("ImageFileCount").toString());
				alert.ecgFileCount = Integer.parseInt(alarmInfo.getProperty("EcgFileCount").toString());
				alert.forwardInfo.originalAlertID = Integer.parseInt(alarmInfo.getProperty("OriginalAlertID").toString());
				alert.forwardInfo.forwardedBy = Integer.parseInt(alarmInfo.getProperty("ForwardedBy").toString());
				alert.alertStatusID=Integer.parseInt(alarmInfo.getProperty("AlertStatusID").toString());
				// These three flags compare case-sensitively, so only lowercase "true" sets them.
				alert.isLiveStream=alarmInfo.getProperty("IsLiveStreamEnabled").toString().equals("true")?true:false;
				alert.isEcgServerEnabled = alarmInfo.getProperty("IsEcgServerEnabled").toString().equals("true")?true:false;
				alert.isEscalationPossible = alarmInfo.getProperty("IsEscalationPossible").toString().equals("true")?true:false;


				// Stream start and stop URLs are read only when live streaming is on. Otherwise
				// the patient keeps any URLs from before.
				if(alert.isLiveStream) {
					alert.patient.streamStartUrl=alarmInfo.getProperty("StreamStartUrl").toString();
					alert.patient.streamStopUrl=alarmInfo.getProperty("StreamStopUrl").toString();
				}

				alert.isPrimaryReceiver = alarmInfo.getProperty("IsPrimaryReceiver").toString().equals("true")?true:false;
				alert.primaryReceivers = alarmInfo.getProperty("PrimaryReceivers").toString();

				try{
					// Receivers sent as a semicolon list are turned into a comma list. For
					// example, "A;B" becomes "A,B".
					if(alert.primaryReceivers.contains(";")){
						alert.primaryReceivers = ""+alert.primaryReceivers.replace(";", ",");
					}
				}
				catch(Exception ex){

				}

				alert.alertId=Integer.parseInt(alarmInfo.getProperty("AlertID").toString());

				alert.isAlertAcknowledgedBySomeOne = alarmInfo.getProperty("IsAlertAcknowledgedBySomeOne").toString().equalsIgnoreCase("true")?true:false;

				// Overwrites the isEscalationPossible value set above. This case-insensitive
				// comparison decides the final flag.
				alert.isEscalationPossible = alarmInfo.getProperty("IsEscalationPossible").toString().equalsIgnoreCase("true")?true:false;

				alert.isAlertEscalatedBySystem = alarmInfo.getProperty("IsAlertEscalatedBySystem").toString().equalsIgnoreCase("true")?true:false;
				if(alarmInfo.getProperty("PatientName").toString().equals("[]")==false)
					alert.patient.patientName=""+alarmInfo.getProperty("PatientName").toString();
				// An empty patient name is shown as "    -". This check also runs when PatientName
				// was "[]", and then tests whatever name the alert already had.
				if(alert.patient.patientName.equals("anyType{}"))
					alert.patient.patientName = "    -";

				try{
					// First and last names from the alert level are copied only when neither empty
					// nor "anyType{}". Failures are only reported through Log.e. The PatientInfo
					// section below can overwrite both.
					if(!alarmInfo.getProperty("PatientFirstName").toString().equals("") && !alarmInfo.getProperty("PatientFirstName").toString().equals("anyType{}")){
						alert.patient.patientFirstName = alarmInfo.getProperty("PatientFirstName").toString();
					}	
					if(!alarmInfo.getProperty("PatientLastName").toString().equals("anyType{}")&& !alarmInfo.getProperty("PatientLastName").toString().equals("")){
						alert.patient.patientLastName = alarmInfo.getProperty("PatientLastName").toString();
					}	
				}
				catch(Exception ex){
					if(ex!=null){
						Log.e("Error", "Exception in while getting patient first/last name from alert details");
					}
				}

				// The bed ID is required, and non-numeric text aborts the detail parse through the
				// outer catch.
				alert.patient.bedNo=Integer.parseInt(alarmInfo.getProperty("BedID").toString());
				if(alarmInfo.getProperty("BedName").toString().equals("[]")==false)
					alert.patient.bedName=""+alarmInfo.getProperty("BedName").toString();
				try {
					// A UnitId that is missing or non-numeric sets unitId to -1. A value of "[]"
					// keeps the earlier unit ID.
					if(alarmInfo.getProperty("UnitId").toString().equals("[]")==false)
						alert.patient.unitId=Integer.parseInt(alarmInfo.getProperty("UnitId").toString());
				} catch (Exception e) {
					alert.patient.unitId=-1;
				}
				try {
					// A UnitName that is missing or unreadable sets unitName to an empty string. A
					// value of "[]" keeps the earlier name.
					if(alarmInfo.getProperty("UnitName").toString().equals("[]")==false)
						alert.patient.unitName=""+alarmInfo.getProperty("UnitName").toString();
				} catch (Exception e) {
					alert.patient.unitName = "";
				}
				try {			
					// The nested PatientInfo element is optional. If it is missing or malformed,
					// the failure is logged with Log.d, and the alert is still returned with the
					// fields parsed so far.
					SoapObject patientInfo=(SoapObject)alarmInfo.getProperty("PatientInfo");

					try {
						// Each reading has its own try (blood pressure, heart rate, SPO2R, SPO2),
						// so one missing reading doesn't hide the others. Name, value and time are
						// each skipped when their text is "anyType{}". The time is first converted
						// from UTC to local time and then replaced by getDateDifference's result,
						// so the field ends up holding that difference text, not a timestamp.
						SoapObject bloodPressure=(SoapObject)patientInfo.getProperty("BloodPressure");
						if(bloodPressure.getProperty("Name").toString().equals("anyType{}")==false)
							alert.patient.bloodPressureInfo.name=""+bloodPressure.getProperty("Name").toString();
						if(bloodPressure.getProperty("Value").toString().equals("anyType{}")==false)
							alert.patient.bloodPressureInfo.value=""+bloodPressure.getProperty("Value").toString();
						if(bloodPressure.getProperty("Time").toString().equals("anyType{}")==false){
							alert.patient.bloodPressureInfo.time=""+TorvevikAlertUtils.convertUtcToLocalDate(""+bloodPressure.getProperty("Time").toString());
							alert.patient.bloodPressureInfo.time=""+ new TorvevikAlertUtils().getDateDifference(alert.patient.bloodPressureInfo.time);
						}
					} catch (Exception e) {
						Log.e("", "");
					}

					try {
						try {
							SoapObject heartRate=(SoapObject)patientInfo.getProperty("HeartRate");
							if(heartRate.getProperty("Name").toString().equals("anyType{}")==false)
								alert.patient.heartRateInfo.name=""+heartRate.getProperty("Name").toString();
							if(heartRate.getProperty("Value").toString().equals("anyType{}")==false)
								alert.patient.heartRateInfo.value=""+heartRate.getProperty("Value").toString();
							if(heartRate.getProperty("Time").toString().equals("anyType{}")==false){
								alert.patient.heartRateInfo.time=""+TorvevikAlertUtils.convertUtcToLocalDate(""+heartRate.getProperty("Time").toString());
								alert.patient.heartRateInfo.time=""+ new TorvevikAlertUtils().getDateDifference(alert.patient.heartRateInfo.time);
							}
						} catch (Exception e) {
						}

						try {
							SoapObject spo2r=(SoapObject)patientInfo.getProperty("SPO2R");
							if(spo2r.getProperty("Name").toString().equals("anyType{}")==false)
								alert.patient.spo2rInfo.name=""+spo2r.getProperty("Name").toString();
							if(spo2r.getProperty("Value").toString().equals("anyType{}")==false)
								alert.patient.spo2rInfo.value=""+spo2r.getProperty("Value").toString();
							if(spo2r.getProperty("Time").toString().equals("anyType{}")==false)
							{	alert.patient.spo2rInfo.time=""+TorvevikAlertUtils.convertUtcToLocalDate(""+spo2r.getProperty("Time").toString());
							alert.patient.spo2rInfo.time=""+ new TorvevikAlertUtils().getDateDifference(alert.patient.spo2rInfo.time);
							}
						} catch (Exception e) {
						}

						try {
							SoapObject spo2=(SoapObject)patientInfo.getProperty("SPO2");
							if(spo2.getProperty("Name").toString().equals("anyType{}")==false)
								alert.patient.spo2Info.name=""+spo2.getProperty("Name").toString();
							if(spo2.getProperty("Value").toString().equals("anyType{}")==false)
								alert.patient.spo2Info.value=""+spo2.getProperty("Value").toString();
							if(spo2.getProperty("Time").toString().equals("anyType{}")==false)
							{	alert.patient.spo2Info.time=""+TorvevikAlertUtils.convertUtcToLocalDate(""+spo2.getProperty("Time").toString());
							alert.patient.spo2Info.time=""+ new TorvevikAlertUtils().getDateDifference(alert.patient.spo2Info.time);
							}
						} catch (Exception e) {
						}



						// Patient ID and names from PatientInfo are taken whenever they are
						// non-empty, and overwrite the alert-level names set above. Unlike above,
						// "anyType{}" is not excluded here.
						if(patientInfo.getProperty("PatientId").toString().equals("")==false)
							alert.patient.patientId=""+patientInfo.getProperty("PatientId").toString();

						if(patientInfo.getProperty("PatientFirstName").toString().equals("")==false)
							alert.patient.patientFirstName=""+patientInfo.getProperty("PatientFirstName").toString();

						if(patientInfo.getProperty("PatientLastName").toString().equals("")==false)
							alert.patient.patientLastName=""+patientInfo.getProperty("PatientLastName").toString();

						// Vitals are added only when the text is not "[]", "" or "anyType{}".
						// Pipe-separated text is split into an array for one VitalInfo: for
						// example, "a|b|c" gives {"a","b","c"}, and text without a pipe gives a
						// one-element array. The entry is appended, so calling again on the same
						// alert adds another VitalInfo.
						if(patientInfo.getProperty("Vitals").toString().equalsIgnoreCase("[]")==false && patientInfo.getProperty("Vitals").toString().equalsIgnoreCase("")==false && patientInfo.getProperty("Vitals").toString().equals("anyType{}")==false) {
							if(patientInfo.getProperty("Vitals").toString().contains("|")==true) {
								alert.vitalList.add(new VitalInfo(patientInfo.getProperty("Vitals").toString().split("\\|")));
							}
							else{
								alert.vitalList.add(new VitalInfo(new String[]{""+patientInfo.getProperty("Vitals").toString()}));
							}			
						}

					} catch (Exception e) {
						Log.d("Error","Error while retreiving alarm details");
					}

				} catch (Exception e) {
					Log.d("Error","Error while retreiving alarm details");					
				}
			}
			catch(Exception e) {
				// The error is logged, then rethrown so the caller knows the detail parse failed.
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing alert details", "WSParse", "parseAlertDetail()", e);
				throw e;
			}			

			return alert;
		}

		return null;
	}

	/**
	 * Returns the text of the first property. There is no null or count check, so a null or empty
	 * response throws, and a complex property fails the SoapPrimitive cast.
	 */
	public String parseRegisterDeviceID(SoapObject result) {
		String status;
		SoapPrimitive soapObject=(SoapPrimitive) result.getProperty(0);
		status = soapObject.toString(); 		
		return status;
	}

	/**
	 * Works the same way as device registration: the first property's primitive text is returned,
	 * and a null or empty response throws.
	 */
	public String parsePingToServer(SoapObject result) throws WSException, IOException, Exception {
		String status;
		SoapPrimitive soapObject=(SoapPrimitive) result.getProperty(0);
		status=soapObject.toString();	
		return status;
	}

	/**
	 * Builds one AlertInfo per child of property 0, in the server's order. Returns null when the
	 * response is null or empty. A required field that is missing or non-numeric in any child is
	 * logged and rethrown, so the caller gets no partial list. The alert-setting choice reads
	 * settings.alertSetting, which must already be loaded.
	 */
	public ArrayList<AlertInfo> parseAlertList(SoapObject result) throws WSException, Exception {
		ArrayList<AlertInfo> alertList=null;
		if(result!=null && result.getPropertyCount() > 0) {
			alertList=new ArrayList<AlertInfo>();
			SoapObject listresult=(SoapObject)result.getProperty(0);
			int mainListSize=listresult.getPropertyCount();			
			Log.d("refreshlist","WSParser-->parseAlertList: AlertListSize = "+mainListSize);
			for(int j=0;j< mainListSize;j++) {
				SoapObject AlertObject=(SoapObject)listresult.getProperty(j);
				AlertInfo alertInfo=new AlertInfo();
				try {
					alertInfo.alertId=Integer.parseInt(AlertObject.getProperty("Id").toString());
					alertInfo.patient.patientId=""+AlertObject.getProperty("PatientId").toString();

					if(AlertObject.getProperty("PatientName").toString().equals("[]")==false)
						alertInfo.patient.patientName=""+AlertObject.getProperty("PatientName").toString();
					// An empty patient name is shown as the "    -" placeholder, the same as in
					// the detail parser.
					if(alertInfo.patient.patientName.equals("anyType{}"))
						alertInfo.patient.patientName = "    -";

					alertInfo.alertLevel=Integer.parseInt(AlertObject.getProperty("AlertLevel").toString());
					alertInfo.time=AlertObject.getProperty("AlertGenerationDate").toString();
					// The generation date is passed through parseDate before it is stored as the
					// alert's display time.
					alertInfo.time=TorvevikAlertUtils.parseDate(alertInfo.time);
					alertInfo.patient.bedNo=Integer.parseInt(AlertObject.getProperty("BedID").toString());

					if(AlertObject.getProperty("BedName").toString().equals("[]")==false)
						alertInfo.patient.bedName=""+AlertObject.getProperty("BedName").toString();
					alertInfo.alertStatusID=Integer.parseInt(AlertObject.getProperty("AlertStatusID").toString());
					try{			
						if(AlertObject.getProperty("UnitId").toString().equals("[]")==false)
						alertInfo.patient.unitId=Integer.parseInt(AlertObject.getProperty("UnitId").toString());
					}catch(Exception e){
						alertInfo.patient.unitId=-1;
					}
					try{
						if(AlertObject.getProperty("UnitName").toString().equals("[]")==false)
							alertInfo.patient.unitName=""+AlertObject.getProperty("UnitName").toString();
					}catch(Exception e){
						alertInfo.patient.unitName="";
					}
					alertInfo.alertStatus = AlertObject.getProperty("AlertStatus").toString();


					// Alerts use the global setting list, indexed by alertLevel - 1, when settings
					// are not kept per unit, or when the unit is unknown (-1). Otherwise the
					// per-unit setting is looked up. For example, level 2 with hospital-level
					// settings reads index 1. Level 0, or a level above the list size, throws
					// IndexOutOfBoundsException, which aborts the whole list.
					AlertSetting alertSetting;
					if(TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel==false){
						alertSetting=TorvevikAlertApplication.settings.alertSetting.get(alertInfo.alertLevel-1);
					}else{
						if(alertInfo.patient.unitId==-1)
							alertSetting=TorvevikAlertApplication.settings.alertSetting.get(alertInfo.alertLevel-1);
						else
							alertSetting = TorvevikAlertUtils.getUnitAlertSetting(alertInfo.patient.unitId,alertInfo.alertLevel);
					}

					alertInfo.isAlertAcknowledgedBySomeOne = AlertObject.getProperty("IsAlertAcknowledgedBySomeOne").toString().equals("true")?true:false;
					alertInfo.isEscalationPossible = AlertObject.getProperty("IsEscalationPossible").toString().equals("true")?true:false;
					alertInfo.isEscalatedAlert = AlertObject.getProperty("IsEscalatedAlert").toString().equals("true")?true:false;
					alertInfo.isAlertEscalatedBySystem = AlertObject.getProperty("IsAlertEscalatedBySystem").toString().equalsIgnoreCase("true")?true:false;

					// Row number and total count are required integers for every alert.
					alertInfo.rowNumber = Integer.parseInt(AlertObject.getProperty("RowNumber").toString());
					alertInfo.totalNumberOfAlerts = Integer.parseInt(AlertObject.getProperty("TotalNumberOfAlerts").toString());
					// The receiver fields are optional as a group. A failure marks the alert as
					// not the primary receiver. An empty acknowledger shown as "anyType{}" is
					// replaced by "-".
					try
					{
						alertInfo.isPrimaryReceiver = AlertObject.getProperty("IsPrimaryReceiver").toString().equals("true")?true:false;
						alertInfo.primaryReceivers = AlertObject.getProperty("PrimaryReceivers").toString();
						alertInfo.acknowledgeBy = "" + AlertObject.getProperty("AcknowledgedBy").toString();
						if(alertInfo.acknowledgeBy.equals("anyType{}")){
							alertInfo.acknowledgeBy = "-";
						}
					}
					catch(Exception ex)
					{
						alertInfo.isPrimaryReceiver = false;
					}
					alertInfo.setting = alertSetting;
				}catch(Exception e) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing alert list", "WSParse", "parseAlertList()", e);
					throw e;
				}
				// The alarm reason is read after the main try. "[]" keeps the earlier value, and
				// other failures are ignored without a log entry.
				try
				{
					if(AlertObject.getProperty("AlarmReason").toString().equals("[]")==false)
						alertInfo.alarmReason=""+AlertObject.getProperty("AlarmReason").toString();
				}
				catch(Exception ex){

				}
				alertList.add(alertInfo);
			}
		}						

		return alertList;
	}

	/**
	 * Decodes the Base64 text of GetAlertLevelSettingsResult and hands the bytes to
	 * DataManager.updateAlertSettingXml. A new DataManager is built for each call. A missing
	 * property, bad Base64 or a storage failure is logged and rethrown.
	 */
	public void parseGetAlertLevelSettings(Context ctx, SoapObject result) throws Exception {
		DataManager dataManager = new DataManager(ctx);		
		try {
			dataManager.updateAlertSettingXml(Base64.decode(result.getProperty("GetAlertLevelSettingsResult").toString()));				
		} catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing alert settings", "WSParse", "parseGetAlertLevelSettings()", e);
			throw e;
		}

	}

	/**
	 * Decodes the Base64 text of property 0 and returns whatever DataManager.saveDataFile returns
	 * for the given local file name. Returns an empty string, with nothing saved, when the result
	 * is not a SoapObject. Decode and save errors are logged and rethrown.
	 */
	public String parseDownloadAlertAttachment(Context ctx, Object result, String localFileName) throws Exception {
		String retValue = "";
		DataManager dataManager = new DataManager(ctx);		
		if(result instanceof SoapObject) {
			SoapObject soapObject=(SoapObject)result;
			try {
					retValue = dataManager.saveDataFile(localFileName,Base64.decode(soapObject.getProperty(0).toString()));
			} catch (Exception e) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing downloaded alert attachment", "WSParse", "parseDownloadAlertAttachment()", e);
				throw e;
			}
		}
		return retValue;
	}


	/**
	 * Returns true only for the exact text "true". The SoapPrimitive cast sits outside the try, so
	 * a null, empty or complex response throws without the log entry written below.
	 */
	public boolean parseSaveHandheldLogs(SoapObject result) throws Exception {
		boolean successCode=false;
		SoapPrimitive soapObject=(SoapPrimitive)result.getProperty(0);
		try {
			successCode = soapObject.toString().equals("true")?true:false;
		} catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing handheld logs", "WSParse", "parseSaveHandheldLogs()", e);
			throw e;
		}
		return successCode;
	}

	/**
	 * Builds one EcgInfo per child of property 0, with download URL, type, date, time and status
	 * all required. Returns null when there are no properties. There is no null check, so a null
	 * response throws NullPointerException.
	 */
	public ArrayList<EcgInfo> parseEcgList(SoapObject result) throws WSException, Exception {
		ArrayList<EcgInfo> ecgList=null;
		if(result.getPropertyCount() > 0) {
			ecgList=new ArrayList<EcgInfo>();
			SoapObject listresult=(SoapObject)result.getProperty(0);
			int mainListSize=listresult.getPropertyCount();
			for(int j=0;j< mainListSize;j++) {
				SoapObject ecgObject=(SoapObject)listresult.getProperty(j);
				EcgInfo ecgFileInfo=new EcgInfo();
				try {
					ecgFileInfo.downloadUrl = ecgObject.getProperty("DownloadUrl").toString();
					ecgFileInfo.type = ecgObject.getProperty("Type").toString();
					ecgFileInfo.date = ecgObject.getProperty("Date").toString();
					ecgFileInfo.time = ecgObject.getProperty("Time").toString();
					ecgFileInfo.status = ecgObject.getProperty("Status").toString();
				}catch(Exception e) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing ECG list", "WSParse", "parseEcgList()", e);
					throw e;
				}
				ecgList.add(ecgFileInfo);
			}
		}
		return ecgList;
	}

	/**
	 * Expects property 0 to hold more than two properties: the patient list at index 0, the stream
	 * start and stop URLs at 1 and 2, and a named IsLiveStreamEnabled flag. Returns null when the
	 * response is null or that holder has two or fewer properties. An empty inner list gives an
	 * empty ArrayList. The parameter result is reused to hold the inner list.
	 */
	public ArrayList<PatientInfo> parsePatientBedList(SoapObject result) throws WSException, Exception{
		ArrayList<PatientInfo> patientList=null;

		if(result!=null){
			SoapObject listresult=(SoapObject)result.getProperty(0);

			if(listresult!=null && listresult.getPropertyCount() > 2) {
				result = (SoapObject) listresult.getProperty(0);
				patientList=new ArrayList<PatientInfo>();  
				if(result!= null &&result.getPropertyCount() > 0) {
					int mainListSize=result.getPropertyCount();
					for(int j=0;j< mainListSize;j++) {
						SoapObject PatientObject=(SoapObject)result.getProperty(j);
						PatientInfo bedPatientInfo=new PatientInfo();
						try {
							bedPatientInfo.patientName=PatientObject.getProperty("PatientName").toString();
							if(bedPatientInfo.patientName.equals("anyType{}"))
								bedPatientInfo.patientName = "    -";
							bedPatientInfo.bedName=PatientObject.getProperty("BedName").toString();
							bedPatientInfo.unitName =PatientObject.getProperty("UnitName").toString();
							bedPatientInfo.role=PatientObject.getProperty("Role").toString();

							// The stream URLs and live-stream flag belong to the list holder, so
							// the same values are copied into every patient row.
							bedPatientInfo.streamStartUrl = listresult.getProperty(1).toString();
							bedPatientInfo.streamStopUrl = listresult.getProperty(2).toString();
							bedPatientInfo.isLiveStreamEnabled = listresult.getProperty("IsLiveStreamEnabled").toString().equalsIgnoreCase("true")?true:false;
						}catch(Exception e) {
							TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing patient bed list", "WSParse", "parsePatientBedList()", e);
							throw e;
						}
						// Only rows whose role is p, s, fp or fs, in any case, are kept. For
						// example, "P" is added and "x" is dropped.
						if(bedPatientInfo!=null && bedPatientInfo.role!=null){
							if(bedPatientInfo.role.equalsIgnoreCase("p") || bedPatientInfo.role.equalsIgnoreCase("s") ||
									bedPatientInfo.role.equalsIgnoreCase("fp") || bedPatientInfo.role.equalsIgnoreCase("fs")){
								patientList.add(bedPatientInfo);
							}
						}
					}
				}
				else if(result==null){
					// This path is reached when property 0 of the holder is null, and it returns
					// null instead of an empty list.
					return null;
				}
			}

		}
		return patientList;
	}

	/**
	 * Builds one ForwardUserInfo per child of property 0, with name, ID text and the
	 * set-as-forward flag. An empty name becomes "    -". Returns null for a null or empty
	 * response. A missing field is logged and rethrown.
	 */
	public ArrayList<ForwardUserInfo> parseForwardList(SoapObject result) throws WSException, Exception {
		ArrayList<ForwardUserInfo> forwardList=null;
		if(result!=null && result.getPropertyCount() > 0) {
			SoapObject listresult=(SoapObject)result.getProperty(0);
			forwardList=new ArrayList<ForwardUserInfo>();
			int mainListSize=listresult.getPropertyCount();
			for(int j=0;j< mainListSize;j++) {
				SoapObject ForawardObject=(SoapObject)listresult.getProperty(j);
				ForwardUserInfo forward= new ForwardUserInfo();
				try {
					forward.forwardUserName=ForawardObject.getProperty("Name").toString();
					if(forward.forwardUserName.equals("anyType{}"))
						forward.forwardUserName = "    -";
					forward.Id=ForawardObject.getProperty("ID").toString();
					forward.IsSetAsForward=ForawardObject.getProperty("IsSetAsForward").toString().equalsIgnoreCase("true")?true:false;
				}catch(Exception e) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing forward list", "WSParse", "parseForwardList()", e);
					throw e;
				}
				forwardList.add(forward);
			}
		}	
		return forwardList;
	}

	/**
	 * Returns the raw text of the first primitive property. The caller interprets it, and a null,
	 * empty or complex response throws.
	 */
	public String parsedoGetUpdateForwardDetails(SoapObject result){
		String Status;
		SoapPrimitive response=(SoapPrimitive)result.getProperty(0);
		Status=response.toString();
		return Status;
	}

	/**
	 * Like the forward-details update, this returns the raw text of the first primitive, with no
	 * null or count check.
	 */
	public String parseSendForwardingRequest(SoapObject result){
		String Status;
		SoapPrimitive response=(SoapPrimitive)result.getProperty(0);
		Status=response.toString();
		return Status;

	}

	/**
	 * Builds one BedInfo per child of property 0 and marks whether the logged-in user is the bed's
	 * primary or secondary nurse. Returns null for an empty response. Any exception, including one
	 * from the secondary-nurse loop, is logged and rethrown, so no partial list is returned.
	 */
	public ArrayList<BedInfo> parseBedAssignmentList(SoapObject result) throws WSException, Exception {
		ArrayList<BedInfo> bedList=null;
		try {
			if(result instanceof SoapObject && ((SoapObject)result).getPropertyCount() > 0) {
				bedList=new ArrayList<BedInfo>();
				SoapObject listresult=(SoapObject)result.getProperty(0);
				int mainListSize=listresult.getPropertyCount();

				for(int i=0;i< mainListSize;i++) {
					if(i>=13){
						Log.d("Alert","");
					}
					SoapObject bedObject=(SoapObject)listresult.getProperty(i);
					BedInfo bedAssignInfo= new BedInfo();
					// A new list is created here if BedInfo has none, so the loop below can add
					// names to it.
					if(bedAssignInfo.secondaryNurseNames == null){
						bedAssignInfo.secondaryNurseNames = new ArrayList<String>();
					}


					// If either secondary-nurse field is missing, the exception is only logged,
					// and the collection strings keep whatever BedInfo set by default. The split
					// on the next lines then needs them to be non-null.
					try
					{
						bedAssignInfo.secondaryNurseIDCollection = bedObject.getProperty("SecondaryNurseID").toString();
						bedAssignInfo.secondaryNurseNameCollection = bedObject.getProperty("SecondaryNurseName").toString();
					}
					catch(Exception ex){
						Log.d("new","parseBedAssignmentList Exception = "+ex);
					}

					Log.d("new",""+bedAssignInfo.secondaryNurseNameCollection );
					Log.d("new",""+bedAssignInfo.secondaryNurseIDCollection );
					// Both strings are split on a literal pipe. String.split drops trailing empty
					// pieces, so "7|" yields one element, not two.
					String [] secondaryNurseNames = bedAssignInfo.secondaryNurseNameCollection.split("\\|");
					String [] secondaryNurseIds= bedAssignInfo.secondaryNurseIDCollection.split("\\|");
					// The display text starts as the dash placeholder and becomes "Secondary" once
					// any non-blank secondary name is found.
					bedAssignInfo.secondaryNurseToDisplay = "      -";
					// Walks the first maxSecondaryNurseSupported slots, so both arrays must have
					// at least that many entries, or the indexing throws. A slot whose ID matches
					// the logged-in user marks the bed as assigned and lists the user's own full
					// name. Other slots list the server name. For example, with max 2, IDs "7|9",
					// names "A|B" and user ID 9, the names become "A" and the user's full name,
					// and the display is "Secondary".
					for(int k=0;k<TorvevikAlertApplication.settings.maxSecondaryNurseSupported;k++)
					{
						if(secondaryNurseIds[k].trim().equalsIgnoreCase(""+TorvevikAlertApplication.loginUser.userID)){
							bedAssignInfo.isSecondaryNurseAssigned = true;
							bedAssignInfo.secondaryNurseNames.add(TorvevikAlertApplication.loginUser.userFirstName + " " + TorvevikAlertApplication.loginUser.userLastName);
						}
						else
							bedAssignInfo.secondaryNurseNames.add(secondaryNurseNames[k]);
						if(secondaryNurseNames[k].trim().equalsIgnoreCase("")==false){
							bedAssignInfo.secondaryNurseToDisplay = "Secondary";								
						}
					}

					// The bed ID is required and must be numeric. The bed number is kept as text.
					bedAssignInfo.bedID=Integer.parseInt(""+bedObject.getProperty("BedId").toString());
					bedAssignInfo.bedNumber=""+bedObject.getProperty("BedNumber").toString();
					try
					{
						// An empty primary nurse name or ID ("anyType{}") becomes an empty string.
						// The ID is then compared as text with the logged-in user's ID. A failure
						// is sent to Log.e and rethrown.
						bedAssignInfo.primaryNurseName =  bedObject.getProperty("PrimaryNurseName").toString();
						if(bedAssignInfo.primaryNurseName.equals("anyType{}"))
						{
							bedAssignInfo.primaryNurseName = "";
						}

						bedAssignInfo.primaryNurseID =  bedObject.getProperty("PrimaryNurseID").toString();
						if(bedAssignInfo.primaryNurseID.equals("anyType{}"))
						{
							bedAssignInfo.primaryNurseID = "";
						}
						if(bedAssignInfo.primaryNurseID.equalsIgnoreCase(""+TorvevikAlertApplication.loginUser.userID))
						{
							Log.d("new" ,"primaryNurseName");
							bedAssignInfo.isPrimaryNurseAssigned = true;
						}
					}
					catch(Exception e1)
					{
						Log.e("test", "parseBedAssignmentList EXP..1 = " + e1);
						throw e1;
					}
					Log.d("test", "BedId = " + bedAssignInfo.bedID + " BedNumber = " + bedAssignInfo.bedNumber);
					// The two forwarded flags are required, and each is set when the text is
					// "true" in any case.
					bedAssignInfo.isForwardedPrimary= bedObject.getProperty("IsForwardedPrimary").toString().equalsIgnoreCase("true")?true:false;
					bedAssignInfo.isForwardedSecondary= bedObject.getProperty("IsForwardedSecondary").toString().equalsIgnoreCase("true")?true:false;
					bedList.add(bedAssignInfo);
				}
			}
		}
		catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing Bed Assignment list", "WSParse", "parseForwardList()", e);
			throw e;
		}
		return bedList;
	}

	/**
	 * Builds one BedGroupInfo per child of property 0, each with its own list of beds, using the
	 * same primary and secondary nurse matching as the bed assignment list. Unlike the other list
	 * parsers, it catches every exception, logs it and returns what was built so far. A group is
	 * added only after all its beds parse, so a failure drops that group and every later one. Null
	 * is returned when nothing was created.
	 */
	public ArrayList<BedGroupInfo> parseBedGroups(SoapObject result) throws WSException, Exception {
		ArrayList<BedGroupInfo> bedGroupList=null;
		try {
			if(result!=null && result instanceof SoapObject && ((SoapObject)result).getPropertyCount() > 0) {
				SoapObject soapObject = (SoapObject)result.getProperty(0);
				bedGroupList = new ArrayList<BedGroupInfo>();
				for(int i=0;i<soapObject.getPropertyCount();i++)
				{
					SoapObject bedGroupObject = (SoapObject)soapObject.getProperty(i);
					BedGroupInfo bedGroupInfo =  new BedGroupInfo();
					bedGroupInfo.bedGroupId = Integer.parseInt("" + bedGroupObject.getProperty("BedGroupId").toString());
					bedGroupInfo.bedGroupName = bedGroupObject.getProperty("BedGroupName").toString();
					SoapObject bedListObject = (SoapObject)bedGroupObject.getProperty("BedAssignments");
					// A group with no beds is still added, but its bedList is left at BedInfo's
					// default.
					if(bedListObject.getPropertyCount()>0)
					{
						bedGroupInfo.bedList = new ArrayList<BedInfo>();
						for(int j=0;j< bedListObject.getPropertyCount();j++) {
							SoapObject bedObject = (SoapObject) bedListObject.getProperty(j);
							BedInfo bedInfo = new BedInfo();
							// The group's ID is set first and is overwritten below by the
							// BedGroupId carried on the bed itself.
							bedInfo.bedGroupId = bedGroupInfo.bedGroupId;
							bedInfo.bedID = Integer.parseInt("" + bedObject.getProperty("BedId").toString());
							bedInfo.bedNumber = "" + bedObject.getProperty("BedNumber").toString();
							bedInfo.primaryNurseName = bedObject.getProperty("PrimaryNurseName").toString();
							if(bedInfo.primaryNurseName.equals("anyType{}"))
								bedInfo.primaryNurseName = "";
							bedInfo.primaryNurseID = bedObject.getProperty("PrimaryNurseID").toString();
							if(bedInfo.primaryNurseID.equalsIgnoreCase(""+TorvevikAlertApplication.loginUser.userID)) {
								Log.d("new" ,"primaryNurseName");
								bedInfo.isPrimaryNurseAssigned = true;
							}
							bedInfo.secondaryNurseIDCollection = bedObject.getProperty("SecondaryNurseID").toString();
							String [] nurseId = bedInfo.secondaryNurseIDCollection.split("\\|");
							bedInfo.secondaryNurseNameCollection = bedObject.getProperty("SecondaryNurseName").toString();
							String [] nurseNames = bedInfo.secondaryNurseNameCollection.split("\\|");					
							bedInfo.secondaryNurseNames = new ArrayList<String>();
							bedInfo.secondaryNurseToDisplay = "      -";
							// Same walk as in the bed assignment list. The ID and name arrays must
							// each hold at least maxSecondaryNurseSupported entries, or the whole
							// parse stops at this group.
							for(int k=0;k<TorvevikAlertApplication.settings.maxSecondaryNurseSupported;k++)
							{
								if(nurseId[k].trim().equalsIgnoreCase(""+TorvevikAlertApplication.loginUser.userID))
								{
									bedInfo.isSecondaryNurseAssigned = true;
									bedInfo.secondaryNurseNames.add(TorvevikAlertApplication.loginUser.userFirstName + " " + TorvevikAlertApplication.loginUser.userLastName);
								} 
								else
									bedInfo.secondaryNurseNames.add(""+nurseNames[k]);
								if(nurseNames[k].trim().equalsIgnoreCase("")==false){
									bedInfo.secondaryNurseToDisplay = "Secondary";
								}
							}
							// The lock and forwarded flags are required. Each counts as set for
							// "true" in any case.
							bedInfo.isBedLocked = bedObject.getProperty("IsBedLocked").toString().equalsIgnoreCase("true")?true:false;
							bedInfo.isForwardedPrimary= bedObject.getProperty("IsForwardedPrimary").toString().equalsIgnoreCase("true")?true:false;
							bedInfo.isForwardedSecondary= bedObject.getProperty("IsForwardedSecondary").toString().equalsIgnoreCase("true")?true:false;
							bedInfo.bedGroupId = Integer.parseInt("" + bedObject.getProperty("BedGroupId").toString());
							bedInfo.bedGroupName = bedGroupObject.getProperty("BedGroupName").toString();

							bedGroupInfo.bedList.add(bedInfo);
						}
					}
					bedGroupList.add(bedGroupInfo);
				}
			} 
		} catch (Exception e) {
			// The logger is checked for null before use, because this catch does not rethrow and
			// must not raise a new exception itself.
			if(TorvevikAlertApplication.torvevikLogger!=null)
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Error while parsing bed groups", "WSParse", "parseBedGroups()", e);
			if(e!= null)
				Log.e("Error", "Error while receiving bed groups in WSParse:parseBedGroups() " + e.getMessage());
		}
		return bedGroupList;
	}

	/**
	 * Builds one UnitInfo per child of property 0, keeping the unit ID as text and not parsing it.
	 * Returns null for an empty response. A missing field is logged and rethrown.
	 */
	public ArrayList<UnitInfo> parseUnitList(SoapObject result) throws WSException, Exception {
		ArrayList<UnitInfo> unitList=null;
		try {
			if(result instanceof SoapObject && ((SoapObject)result).getPropertyCount() > 0) {
				unitList=new ArrayList<UnitInfo>();
				SoapObject listresult=(SoapObject)result.getProperty(0);
				int mainListSize=listresult.getPropertyCount();

				for(int j=0;j< mainListSize;j++) {
					SoapObject bedObject=(SoapObject)listresult.getProperty(j);
					UnitInfo unitInfo= new UnitInfo();
					unitInfo.unitId=bedObject.getProperty("UnitID").toString();
					unitInfo.unitName=bedObject.getProperty("UnitName").toString();
					unitList.add(unitInfo);
				}
			}
		}
		catch (Exception e) {
			TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing Unit list", "WSParse", "parseUnitList()", e);
			throw e;
		}
		return unitList;
	}

	/**
	 * Works like the alert list parser, with the same setting choice and rethrow on any required
	 * field. It does not replace an empty patient name or acknowledger with a placeholder, and it
	 * does not read AlarmReason. A null or empty response is logged and returns null.
	 */
	public ArrayList<AlertInfo> parseunacknowledgedAlertList(SoapObject result) throws WSException, Exception {
		ArrayList<AlertInfo> alertList = null;

		if(result!=null && result.getPropertyCount() > 0) {
			alertList = new ArrayList<AlertInfo>();
			SoapObject listresult = (SoapObject)result.getProperty(0);
			int mainListSize = listresult.getPropertyCount();
			Log.d("WSParser", "Unack alert size" + mainListSize);
			for(int j = 0; j < mainListSize; j++) {
				SoapObject AlertObject = (SoapObject)listresult.getProperty(j);
				AlertInfo alertInfo = new AlertInfo();
				try {

					alertInfo.alertId = Integer.parseInt(AlertObject.getProperty("Id").toString());
					alertInfo.patient.patientId = ""+AlertObject.getProperty("PatientId").toString();

					if(AlertObject.getProperty("PatientName").toString().equals("[]")==false)
						alertInfo.patient.patientName = ""+AlertObject.getProperty("PatientName").toString();

					alertInfo.alertLevel = Integer.parseInt(AlertObject.getProperty("AlertLevel").toString());
					alertInfo.time = AlertObject.getProperty("AlertGenerationDate").toString();
					// The raw and parsed generation dates are both logged with the alert ID, so
					// the time zone conversion done by parseDate can be compared.
					Log.d("TimeZone","parseUnAckAlertList() Received: alertId="+alertInfo.alertId+" AlertGenerationDate=" + alertInfo.time);
					alertInfo.time = TorvevikAlertUtils.parseDate(alertInfo.time);
					Log.d("TimeZone","parseUnAckAlertList() Processed: alertId="+alertInfo.alertId+" AlertGenerationDate=" + alertInfo.time);
					alertInfo.patient.bedNo = Integer.parseInt(AlertObject.getProperty("BedID").toString());
					if(AlertObject.getProperty("BedName").toString().equals("[]")==false)
						alertInfo.patient.bedName = ""+AlertObject.getProperty("BedName").toString();
					alertInfo.alertStatusID = Integer.parseInt(AlertObject.getProperty("AlertStatusID").toString());
					try{
						if(AlertObject.getProperty("UnitId").toString().equals("[]")==false)
							alertInfo.patient.unitId = Integer.parseInt(AlertObject.getProperty("UnitId").toString());
					}catch(Exception e){
						alertInfo.patient.unitId = -1;
					}
					try{
						if(AlertObject.getProperty("UnitName").toString().equals("[]")==false)
							alertInfo.patient.unitName = ""+AlertObject.getProperty("UnitName").toString();
					}catch(Exception e){
						alertInfo.patient.unitName = "";
					}
					alertInfo.alertStatus = AlertObject.getProperty("AlertStatus").toString();
					// Uses the same rule as the alert list: global settings at alertLevel - 1
					// unless settings are per unit and the unit is known.
					AlertSetting alertSetting;
					if(TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel==false){
						alertSetting=TorvevikAlertApplication.settings.alertSetting.get(alertInfo.alertLevel-1);
					}else{
						if(alertInfo.patient.unitId==-1)
							alertSetting=TorvevikAlertApplication.settings.alertSetting.get(alertInfo.alertLevel-1);
						else
							alertSetting = TorvevikAlertUtils.getUnitAlertSetting(alertInfo.patient.unitId,alertInfo.alertLevel);
					}
					alertInfo.isAlertAcknowledgedBySomeOne = AlertObject.getProperty("IsAlertAcknowledgedBySomeOne").toString().equals("true")?true:false;
					alertInfo.isEscalationPossible = AlertObject.getProperty("IsEscalationPossible").toString().equals("true")?true:false;
					alertInfo.isEscalatedAlert = AlertObject.getProperty("IsEscalatedAlert").toString().equals("true")?true:false;
					alertInfo.isAlertEscalatedBySystem = AlertObject.getProperty("IsAlertEscalatedBySystem").toString().equalsIgnoreCase("true")?true:false;
					alertInfo.rowNumber = Integer.parseInt(AlertObject.getProperty("RowNumber").toString());
					alertInfo.totalNumberOfAlerts = Integer.parseInt(AlertObject.getProperty("TotalNumberOfAlerts").toString());
					try
					{
						alertInfo.isPrimaryReceiver = AlertObject.getProperty("IsPrimaryReceiver").toString().equals("true")?true:false;
						alertInfo.primaryReceivers = AlertObject.getProperty("PrimaryReceivers").toString();
						alertInfo.acknowledgeBy = "" + AlertObject.getProperty("AcknowledgedBy").toString();
					}
					catch(Exception ex)
					{
						alertInfo.isPrimaryReceiver = false;
					}
					alertInfo.setting = alertSetting;
				}
				catch(Exception e) {
					TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing Unacknowledged Alert list", "WSParse", "parseunacknowledgedAlertList()", e);
					throw e;
				}
				alertList.add(alertInfo);
			}

		}
		else {
			Log.d(getClass().getSimpleName(), "Soap object come as null");
			Log.e("reminder", "Soap object come as null");
		}
		return alertList;
	}

	/**
	 * Returns true only when the first primitive reads "true" in any case. "false", any other
	 * text, a null response or an empty response all give false. A complex first property fails
	 * the cast and throws.
	 */
	public boolean parseValidateMasterPassword(SoapObject result) throws WSException, Exception {
		SoapPrimitive soapObject;
		boolean returnCode = false;
		if(result!=null && result.getPropertyCount() > 0) {
			soapObject=(SoapPrimitive) result.getProperty(0);
			if(soapObject.toString().equalsIgnoreCase("true")){
				returnCode = true;
			}			
			else if(soapObject.toString().equalsIgnoreCase("false")){
				returnCode = false;
			}

		}
		return returnCode;
	}

	/**
	 * Returns a new AlertInfo holding the latest vitals and four readings from property 0, or null
	 * for a null or empty response. Unlike the detail parser, the four reading elements are not
	 * guarded one by one. If any one is missing or not complex, the whole call is logged and
	 * rethrown.
	 */
	public AlertInfo parseLatestVital(SoapObject result) throws WSException, Exception {
		AlertInfo alertInfo = null;
		if(result!=null && result.getPropertyCount() > 0) {
			SoapObject AlertObject=(SoapObject)result.getProperty(0);
			alertInfo = new AlertInfo();
			try {
				// Vitals are added only when not "[]", "" or "anyType{}". Pipe-separated text
				// becomes one VitalInfo built from the split pieces.
				if(AlertObject.getProperty("Vitals").toString().equalsIgnoreCase("[]")==false && AlertObject.getProperty("Vitals").toString().equalsIgnoreCase("")==false && AlertObject.getProperty("Vitals").toString().equals("anyType{}")==false) {
					if(AlertObject.getProperty("Vitals").toString().contains("|")==true){
						alertInfo.vitalList.add(new VitalInfo(AlertObject.getProperty("Vitals").toString().split("\\|")));
					}else{
						alertInfo.vitalList.add(new VitalInfo(new String[]{""+AlertObject.getProperty("Vitals").toString()}));
					}			
				}	


				SoapObject bloodPressure=(SoapObject)AlertObject.getProperty("BloodPressure");
				if(bloodPressure.getProperty("Name").toString().equals("anyType{}")==false)
					alertInfo.patient.bloodPressureInfo.name=""+bloodPressure.getProperty("Name").toString();
				if(bloodPressure.getProperty("Value").toString().equals("anyType{}")==false)
					alertInfo.patient.bloodPressureInfo.value=""+bloodPressure.getProperty("Value").toString();
				// The time field is converted from UTC to local time and then replaced by
				// getDateDifference's result, as in the detail parser.
				if(bloodPressure.getProperty("Time").toString().equals("anyType{}")==false){
					alertInfo.patient.bloodPressureInfo.time=""+TorvevikAlertUtils.convertUtcToLocalDate(""+bloodPressure.getProperty("Time").toString());
					alertInfo.patient.bloodPressureInfo.time=""+ new TorvevikAlertUtils().getDateDifference(alertInfo.patient.bloodPressureInfo.time);
				}

				SoapObject heartRate=(SoapObject)AlertObject.getProperty("HeartRate");
				if(heartRate.getProperty("Name").toString().equals("anyType{}")==false)
					alertInfo.patient.heartRateInfo.name=""+heartRate.getProperty("Name").toString();
				if(heartRate.getProperty("Value").toString().equals("anyType{}")==false)
					alertInfo.patient.heartRateInfo.value=""+heartRate.getProperty("Value").toString();
				if(heartRate.getProperty("Time").toString().equals("anyType{}")==false){
					alertInfo.patient.heartRateInfo.time=""+TorvevikAlertUtils.convertUtcToLocalDate(""+heartRate.getProperty("Time").toString());
					alertInfo.patient.heartRateInfo.time=""+ new TorvevikAlertUtils().getDateDifference(alertInfo.patient.heartRateInfo.time);
				}

				SoapObject spo2r=(SoapObject)AlertObject.getProperty("SPO2R");
				if(spo2r.getProperty("Name").toString().equals("anyType{}")==false)
					alertInfo.patient.spo2rInfo.name=""+spo2r.getProperty("Name").toString();
				if(spo2r.getProperty("Value").toString().equals("anyType{}")==false)
					alertInfo.patient.spo2rInfo.value=""+spo2r.getProperty("Value").toString();
				if(spo2r.getProperty("Time").toString().equals("anyType{}")==false){
					alertInfo.patient.spo2rInfo.time=""+TorvevikAlertUtils.convertUtcToLocalDate(""+spo2r.getProperty("Time").toString());
					alertInfo.patient.spo2rInfo.time=""+ new TorvevikAlertUtils().getDateDifference(alertInfo.patient.spo2rInfo.time);
				}

				SoapObject spo2=(SoapObject)AlertObject.getProperty("SPO2");
				if(spo2.getProperty("Name").toString().equals("anyType{}")==false)
					alertInfo.patient.spo2Info.name=""+spo2.getProperty("Name").toString();
				if(spo2.getProperty("Value").toString().equals("anyType{}")==false)
					alertInfo.patient.spo2Info.value=""+spo2.getProperty("Value").toString();
				if(spo2.getProperty("Time").toString().equals("anyType{}")==false){
					alertInfo.patient.spo2Info.time=""+TorvevikAlertUtils.convertUtcToLocalDate(""+spo2.getProperty("Time").toString());
					alertInfo.patient.spo2Info.time=""+ new TorvevikAlertUtils().getDateDifference(alertInfo.patient.spo2Info.time);		
				}

			}
			catch(Exception e) {
				TorvevikAlertApplication.torvevikLogger.writeErrorLog("Exception while parsing Unacknowledged Alert list", "WSParse", "parseunacknowledgedAlertList()", e);
				throw e;
			}
		}
		else {
			Log.d(getClass().getSimpleName(), "Soap object come as null");
			Log.e("reminder", "Soap object come as null");
		}
		return alertInfo;
	}
}
