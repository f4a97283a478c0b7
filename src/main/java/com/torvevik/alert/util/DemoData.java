/*
 * Stands in for server calls with fixed, in-memory data. A login accepts two fixed credential
 * pairs and fills the shared TorvevikAlertApplication.loginUser and settings objects. The alert
 * builders then read the login user's names and settings.alertSetting from those same objects.
 * doGetAlertList2 and doGetAlertList build their lists once and keep them in fields, while
 * doGetPatientAlarmList rebuilds its list on every call. addNewAlert writes into the list cached
 * by doGetAlertList2, so that method must run first. The remaining server-style methods return
 * fixed values, and getEcgFile picks a bundled waveform asset from a file name.
 */
package com.torvevik.alert.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.torvevik.alert.TorvevikAlertApplication;
import com.torvevik.alert.activities.EcgWaveformActivity;
import com.torvevik.alert.entity.AlertInfo;
import com.torvevik.alert.entity.AlertSetting;
import com.torvevik.alert.entity.BedGroupInfo;
import com.torvevik.alert.entity.BedInfo;
import com.torvevik.alert.entity.EcgInfo;
import com.torvevik.alert.entity.ForwardUserInfo;
import com.torvevik.alert.entity.PatientInfo;
import com.torvevik.alert.entity.VitalInfo;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * This class has been added for demo purpose.
 * </p>
 */
public class DemoData {

	/**
	 * Built on the first doGetAlertList2 call and reused afterwards; addNewAlert inserts into it
	 * and calls alertList.size(), so it throws NullPointerException unless doGetAlertList2 has
	 * already run.
	 */
	private ArrayList<AlertInfo> alertList = null;
	/**
	 * Built once by doGetAlertList and then kept; because the null check at the start of that
	 * method gates the build, setting this back to null makes the next call rebuild the list from
	 * scratch.
	 */
	public ArrayList<AlertInfo> alertListForAlertHistory = null;
	/**
	 * Replaced on each call of doGetPatientAlarmList that gets past the bed lookup; if the lookup
	 * throws, the previous list stays here and is returned again.
	 */
	private ArrayList<AlertInfo> alertListForPatientHistory = null;
	/**
	 * Count of alerts built by doGetAlertList2 and doGetAlertList, and the starting
	 * totalNumberOfAlerts value for alerts in all three list builders.
	 */
	private int LISTSIZE = 20;

	/**
	 * Logs in the demo user and fills the login user and settings with demo values.
	 * 
	 * @return "true" if the demo credentials match, otherwise "false"
	 */
	public String doAuthenticateMobileUser(String userName, String password) {
		// Stays "false" unless a credential pair matches; on a match it takes the value of
		// loginUser.isAuthenticated, which has just been set to "true".
		String retValue = "false";
		// Both fields compare ignoring case and must match as a pair, so "DEMO" with "demo" logs
		// in, while user "demo" with password "demoPhysician" does not; a null user name or
		// password can throw before the comparison finishes.
		if ((userName.equalsIgnoreCase("demo") && password.equalsIgnoreCase("demo"))
				|| (userName.equalsIgnoreCase("demoPhysician") && password.equalsIgnoreCase("demoPhysician"))) {
			// This session id is what getEcgFile tests, ignoring case, before it serves bundled
			// waveform assets.
			TorvevikAlertApplication.loginUser.sessionId = "demo";
			TorvevikAlertApplication.loginUser.isAuthenticated = "true";
			retValue = TorvevikAlertApplication.loginUser.isAuthenticated;

			// sessionId was assigned a non-empty value just above, so this test passes on every
			// match and the profile below is always filled.
			if (!TorvevikAlertApplication.loginUser.sessionId.equals("")
					&& !TorvevikAlertApplication.loginUser.sessionId.equals("anyType{}")) {
				TorvevikAlertApplication.loginUser.userID = 1;
				TorvevikAlertApplication.loginUser.isPasswordExpired = false;
				TorvevikAlertApplication.loginUser.minLength = 4;
				TorvevikAlertApplication.loginUser.isSpecialChar = false;
				TorvevikAlertApplication.loginUser.isCapitalChar = true;
				TorvevikAlertApplication.loginUser.isNumberChar = false;
				TorvevikAlertApplication.loginUser.isTempPassword = false;
				TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel = false;
				TorvevikAlertApplication.loginUser.hospitalName = "Vocera Demo Server";
				TorvevikAlertApplication.loginUser.userFirstName = "Marshal";
				// The role is read from the password, which for a successful login equals the user
				// name ignoring case, so either field would pick the same surname and menu branch.
				TorvevikAlertApplication.loginUser.userLastName = password.equalsIgnoreCase("demoPhysician") ? "Physician"
						: "Snow";
				TorvevikAlertApplication.settings.isAlertsSettingsChanged = true;
				TorvevikAlertApplication.settings.alertXMLVersion = 10;

				Log.d(getClass().getSimpleName(), "Xml version after login "
						+ TorvevikAlertApplication.settings.alertXMLVersion);

				// The physician branch sets all seven menu flags shown here to true; the nurse
				// branch below differs only in turning showSetting and showView off.
				if (password.equalsIgnoreCase("demoPhysician")) {
					TorvevikAlertApplication.settings.menuSettings.showRefresh = true;
					TorvevikAlertApplication.settings.menuSettings.showSetting = true;
					TorvevikAlertApplication.settings.menuSettings.showView = true;
					TorvevikAlertApplication.settings.menuSettings.showGrid = true;
					TorvevikAlertApplication.settings.menuSettings.showXYScale = true;
					TorvevikAlertApplication.settings.menuSettings.showLeadSeletion = true;
					TorvevikAlertApplication.settings.menuSettings.showCaliper = true;
					TorvevikAlertApplication.settings.showGridDefault = true;
				}

				else {// Nurse specific
					TorvevikAlertApplication.settings.menuSettings.showRefresh = true;
					TorvevikAlertApplication.settings.menuSettings.showSetting = false;
					TorvevikAlertApplication.settings.menuSettings.showView = false;
					TorvevikAlertApplication.settings.menuSettings.showGrid = true;
					TorvevikAlertApplication.settings.menuSettings.showXYScale = true;
					TorvevikAlertApplication.settings.menuSettings.showLeadSeletion = true;
					TorvevikAlertApplication.settings.menuSettings.showCaliper = true;
					TorvevikAlertApplication.settings.showGridDefault = true;
				}

				// Runs only after the nurse branch, because the physician branch sets showSetting
				// true; a physician login therefore leaves logoutTime, downloadMin and the other
				// timing fields at whatever values they already held.
				if (!TorvevikAlertApplication.settings.menuSettings.showSetting) {
					TorvevikAlertApplication.settings.logoutTime = 50;
					TorvevikAlertApplication.settings.downloadMin = 60;
					TorvevikAlertApplication.settings.dataDeletionDays = 10;
					TorvevikAlertApplication.settings.scrollFactor = 10;
					TorvevikAlertApplication.settings.cursorVelocity = 10;
					TorvevikAlertApplication.settings.alertListRefreshTime = 60;
					TorvevikAlertApplication.settings.networkRefreshTime = 60;
				}

				// These three values are set for both roles, after the role-specific blocks.
				TorvevikAlertApplication.settings.wifiErrorTime = 50;
				TorvevikAlertApplication.settings.TIMEOFFSET = 0;
				TorvevikAlertApplication.settings.isToUnAssignOnLogout = false;
			}

		}
		// The result is the string "true" or "false", not a boolean.
		return retValue;
	}
	
	/**
	 * Ignores the dialog and handler and reports success without contacting anything.
	 */
	public boolean doLogoutUserSession(final ProgressDialogManager progressdialog,MessageHandler msghandler){
		return true;
	}
	
	/**
	 * Always reports failure; the new password is not stored anywhere.
	 */
	public boolean doUpdatePassword(ProgressDialogManager progressdialog,MessageHandler messageHandler,String password){
		return false;
	}
	
	/**
	 * Returns an empty string without contacting tempUrl.
	 */
	public String doPingToserver(ProgressDialogManager progressDialog,MessageHandler messageHandler,String tempUrl){		
		return "";
	};
	
	/**
	 * Returns an empty string; the device id is not kept.
	 */
	public String doRegisterDeviceID(ProgressDialogManager progressDialogForAlertHistory,MessageHandler messageHandler,String tempId) {	
		return "";
	}
	
	/**
	 * Returns null for every alert; no detail is looked up.
	 */
	public AlertInfo doGetAlertDetail(ProgressDialogManager progressDialogForAlertHistory,MessageHandler messageHandler,AlertInfo alert){
		return null;
	}
	
	/**
	 * Builds a new list of three alerts on each call, with no caching, ids 100 to 102 and levels 1
	 * to 3 in loop order. Field setup matches doGetAlertList2, except that the receiver text is
	 * last name, comma, first name and the total is fixed at 20.
	 */
	public ArrayList<AlertInfo> demoPopupAlerts(){// hardcode
		
		ArrayList<AlertInfo> demoPopupAlerts = new ArrayList<AlertInfo>();
		
		AlertInfo alert;
		AlertSetting setting;
		// One calendar is shared by the loop, so each roll starts from the previous alert's time
		// rather than from now.
		Calendar cal = Calendar.getInstance();
			// roll changes only the minute field and wraps within the hour without carrying into
			// the hour. At 10:20, i=0 gives 10:04 (-16), i=1 gives 10:29 (4-35 wraps to 29) and
			// i=2 gives 10:17 (-12).
			for (int i = 0; i < 3; i++) {

				alert = new AlertInfo();
				// Starting at 100 keeps these ids apart from the 1 to 20 that doGetAlertList2
				// assigns when it first builds its list.
				alert.alertId = i+100;
				alert.rowNumber = 1;
				if (i == 2) {
					alert.alertLevel = 3;
					alert.alertReason = "Nurse Call";
					cal.roll(Calendar.MINUTE, -12);
					alert.patient.bedName="1003";
					alert.patient.bedNo=3;
					alert.patient.patientName = "Sandra Turner";
					alert.ecgFileCount=1;
				} else if (i == 1) {
					alert.alertLevel = 2;
					alert.alertReason = "Rounding Reminder";
					cal.roll(Calendar.MINUTE, -35);
					alert.patient.bedNo=2;
					alert.patient.bedName="1002";
					alert.patient.patientName = "Claudia Anderson";
					alert.ecgFileCount=1;
				} else {
					cal.roll(Calendar.MINUTE, -16);
					alert.alertLevel = 1;
					alert.alertReason = "HR High";
					alert.patient.bedNo=1;
					alert.patient.bedName="1001";
					alert.patient.patientName = "Michael Lewis";
					alert.isLabSupported=true;
					alert.ecgFileCount=1;
				}

				// Formats in the 12-hour pattern with an AM/PM marker, then replaces the text with
				// what TorvevikAlertUtils.parseDate returns for it.
				alert.time = DateFormat.format("MM/dd/yyyy hh:mm:ss aa",
						cal.getTime()).toString();
				alert.time = TorvevikAlertUtils.parseDate(alert.time);
				// Setting unitId to -1 before the lookup below sends it to the global settings
				// list even when settings are kept at unit level.
				alert.patient.unitId = -1;
				alert.patient.unitName = "";
				alert.alertStatus = "SEND TO MOBILE";
				// With unitId just set to -1, both branches read settings.alertSetting at
				// alertLevel - 1; level 3 reads index 2. The list therefore needs an entry for
				// each level used: up to index 2 here and index 3 in the level-4 builders.
				setting = TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel ? (alert.patient.unitId == -1 ? TorvevikAlertApplication.settings.alertSetting
						.get(alert.alertLevel - 1) : TorvevikAlertUtils
						.getUnitAlertSetting(alert.patient.unitId,
								alert.alertLevel))
						: TorvevikAlertApplication.settings.alertSetting
								.get(alert.alertLevel - 1);

				
				// Every popup alert starts unacknowledged, not escalated and open to escalation.
				alert.isAlertAcknowledgedBySomeOne = false;
				alert.isEscalationPossible = true;
				alert.isEscalatedAlert = false;
				alert.isAlertEscalatedBySystem = false;
				// Overwrites the 1 assigned at the top, so row numbers run 0, 1, 2, while the
				// total below stays 20 instead of the list length of three.
				alert.rowNumber = i;
				alert.totalNumberOfAlerts=20;
				alert.isPrimaryReceiver = true;
				alert.primaryReceivers = TorvevikAlertApplication.loginUser.userLastName
						+ ","
						+ TorvevikAlertApplication.loginUser.userFirstName;
				alert.setting = setting;
				// The stream fields carry the placeholder "URL" in every builder here; no address
				// is ever supplied.
				alert.patient.showDemoLiveStream = true;
				alert.patient.streamStartUrl="URL";
				alert.patient.streamStopUrl="URL";
				alert.description="TACHI";
				alert.alertType="DISCUSSION";
				alert.isLiveStream=true;
				alert.isEcgServerEnabled=true;

				demoPopupAlerts.add(alert);
			}
			
		return demoPopupAlerts;
	}
	
	/**
	 * Get dummy forward user list
	 */
	public ArrayList<ForwardUserInfo> doGetForwardUserList() {

		// Five forward candidates with ids "0" to "4" taken from the loop index, none marked as
		// forward.
		ArrayList<ForwardUserInfo> forwardList = new ArrayList<ForwardUserInfo>();
		ForwardUserInfo forwardUser;
		String[] name = { "Kimberly Hill", "Steven Anderson", "Mark Lewis",
				"Dorothy Lee", "Donald Hernandez" };

		for (int i = 0; i < 5; i++) {
			forwardUser = new ForwardUserInfo();
			forwardUser.forwardUserName = name[i];
			forwardUser.IsSetAsForward = false;
			forwardUser.Id = "" + i;
			forwardList.add(forwardUser);
		}
		return forwardList;
	}

	/**
	 * Demo stub for updating the alert status; always returns false.
	 */
	public boolean doUpdateAlertStatus(String status, int alertId) {
		return false;
	}
	
	public String doUpdateAlertStatusForEscalation(
			final ProgressDialogManager progrssdialog,final MessageHandler messageHandler,
			int alertid) {
		return "";
	}
	
	/**
	 * Does nothing, so settings.alertSetting, which every alert builder here reads, is not filled
	 * by this call.
	 */
	public void doGetAlertLevelSettings(final Context context){};
	
	/**
	 * Returns an empty string; nothing is downloaded to filePath.
	 */
	public String doDownloadAlertAttachment(final ProgressDialogManager progrssdialog,final MessageHandler messageHandler,
			String guid,String filePath,int alertID){
		return "";
	};
	
	/**
	 * Always reports that the log content was not saved.
	 */
	public boolean doSaveHandheldLogs(String logContent){
		return false;
	}
	
	public ArrayList<EcgInfo> doGetPatientEcgList(){
		ArrayList<EcgInfo> ecgList=new ArrayList<EcgInfo>();
		Calendar calender = Calendar.getInstance();
		
		// Five ECG entries, newest first. The first uses the current time, and each later one is
		// rolled back by one day, seven hours and 37 minutes from the one before.
		for (int i = 0; i < 5; i++) {
			EcgInfo ecg=new EcgInfo();
			try {
				ecg.downloadUrl="URL";
				ecg.type="TYPE";
				// Date and time come from the same calendar reading but are stored as two separate
				// strings.
				ecg.date=DateFormat.format("MM/dd/yyyy", calender.getTime()).toString();
				ecg.time=DateFormat.format("hh:mm:ss aa", calender.getTime()).toString();			
				ecg.status="Status";
			} catch (Exception e) {
			}
			// Each roll wraps its own field without carrying. On the 1st of a month, DAY_OF_MONTH
			// rolls to that month's last day, and HOUR moves within its AM or PM half, so the
			// entries are not evenly spaced in real time.
			calender.roll(Calendar.DAY_OF_MONTH, -1);
			calender.roll(Calendar.HOUR, -7);
			calender.roll(Calendar.MINUTE, -37);

			ecgList.add(ecg);
		}
		
		return ecgList;
	}
	
	public String doDownloadPdf(
			final ProgressDialogManager progrssdialog,final MessageHandler messageHandler,String path){
		// Returns an empty string; no PDF is fetched for path.
		return "";
		
	}
	
	/**
	 * Builds alertList once and returns the same object on later calls. Every call, first or not,
	 * then re-stamps the first and last rows, so alerts added by addNewAlert are counted.
	 */
	public ArrayList<AlertInfo> doGetAlertList2() {// hardcode
		if (alertList == null) {
			alertList = new ArrayList<AlertInfo>();

			AlertInfo alert;
			// As in demoPopupAlerts, one calendar is shared, so each roll moves from the previous
			// alert's time.
			Calendar calender = Calendar.getInstance();
			for (int i = 0; i < LISTSIZE; i++) {

				alert = new AlertInfo();
				alert.alertId = i + 1;
				alert.rowNumber = 1;
				// The first test that fits wins, so multiples of 4 are taken before multiples of
				// 3. For i from 0 to 19 this gives five level-4 alerts (0, 4, 8, 12, 16), three
				// level-3 (3, 9, 15), five level-2 (2, 6, 10, 14, 18) and seven level-1.
				if (i % 4 == 0) {
					alert.alertLevel = 4;
					alert.alertReason = "CO: Pulse Pressure Low";
					// Level-4 rows roll the hour back one, within its AM or PM half and without
					// changing the date, while the other branches roll minutes within the hour.
					// Successive times therefore jump by mixed amounts rather than falling evenly.
					calender.roll(Calendar.HOUR, -1);
					alert.patient.bedNo=4;
					alert.isLabSupported=true;
					alert.patient.patientName = "Peter Logan";
					alert.patient.bedName="1004";
					alert.ecgFileCount=1;
				} else if (i % 3 == 0) {
					alert.alertLevel = 3;
					alert.alertReason = "SVR Low";
					calender.roll(Calendar.MINUTE, -12);
					alert.patient.bedName="1003";
					alert.patient.bedNo=3;
					alert.patient.patientName = "Sandra Turner";
					alert.ecgFileCount=1;
				} else if (i % 2 == 0) {
					alert.alertLevel = 2;
					alert.alertReason = "Rounding Reminder";
					calender.roll(Calendar.MINUTE, -35);
					alert.patient.bedNo=2;
					alert.patient.bedName="1002";
					alert.patient.patientName = "Claudia Anderson";
					alert.ecgFileCount=1;
				} else {
					calender.roll(Calendar.MINUTE, -16);
					alert.alertLevel = 1;
					alert.alertReason = "HR High";
					alert.patient.bedNo=1;
					alert.patient.bedName="1001";
					alert.patient.patientName = "Michael Lewis";
					alert.isLabSupported=true;
					alert.ecgFileCount=1;
				}

				// Same 12-hour format and parseDate pass as demoPopupAlerts.
				alert.time = DateFormat.format("MM/dd/yyyy hh:mm:ss aa",
						calender.getTime()).toString();
				alert.time = TorvevikAlertUtils.parseDate(alert.time);
				alert.patient.unitId = -1;
				alert.patient.unitName = "";
				alert.alertStatus = "SEND TO MOBILE";
				AlertSetting setting = TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel ? (alert.patient.unitId == -1 ? TorvevikAlertApplication.settings.alertSetting
						.get(alert.alertLevel - 1) : TorvevikAlertUtils
						.getUnitAlertSetting(alert.patient.unitId,
								alert.alertLevel))
						: TorvevikAlertApplication.settings.alertSetting
								.get(alert.alertLevel - 1);

				
				alert.isAlertAcknowledgedBySomeOne = false;
				alert.isEscalationPossible = true;
				alert.isEscalatedAlert = false;
				alert.isAlertEscalatedBySystem = false;
				// Row numbers start at 0 here; the re-stamp after the loop raises the first to 1
				// and the last to the list size, so the built list reads 1, 1, 2, ..., 18, 20.
				alert.rowNumber = i;
				alert.totalNumberOfAlerts=LISTSIZE;
				alert.isPrimaryReceiver = true;
				// Receiver text here is first name, space, last name, unlike demoPopupAlerts and
				// addNewAlert.
				alert.primaryReceivers = TorvevikAlertApplication.loginUser.userFirstName
						+ " " + TorvevikAlertApplication.loginUser.userLastName;
				alert.setting = setting;
				alert.patient.showDemoLiveStream = true;
				alert.patient.streamStartUrl="URL";
				alert.patient.streamStopUrl="URL";
				alert.description="TACHI";
				alert.alertType="DISCUSSION";
				alert.isLiveStream=true;
				alert.isEcgServerEnabled=true;

				alertList.add(alert);
			}
		}
		Log.d("demoalerts", "DemoData: doGetAlertList() alertList size="
				+ alertList.size());
		if (alertList != null) {
			// After one addNewAlert the list holds 21 items, so the last gets rowNumber and
			// totalNumberOfAlerts 21, and the inserted head item gets rowNumber 1. Rows in between
			// keep the values they were built with.
			AlertInfo lastAlert = alertList.get(alertList.size() - 1);
			lastAlert.rowNumber = lastAlert.totalNumberOfAlerts = alertList.size();

			AlertInfo firstAlert = alertList.get(0);
			firstAlert.rowNumber = 1;

		}
		return alertList;
	}

	/**
	 * Builds alertListForAlertHistory once and returns it on later calls. Unlike doGetAlertList2,
	 * each alert carries one VitalInfo and a unit name, and times come from a Date stepped
	 * backwards. Any exception while building is swallowed, and whatever part of the list was
	 * already filled is returned.
	 */
	public ArrayList<AlertInfo> doGetAlertList() {// hardcode
		try {
			if (alertListForAlertHistory == null) {
				alertListForAlertHistory = new ArrayList<AlertInfo>();

				AlertInfo alert;
				Calendar calender = Calendar.getInstance();

				Date d = calender.getTime();
				// Start one minute before now; the loop subtracts from this moving value rather
				// than from now.
				long diff = d.getTime() - 60000L;
				Date dd = new Date(diff);
				Log.d("demodate", "AlertTime="
						+ DateFormat.format("MM/dd/yyyy hh:mm:ss aa", dd));
				
					// i runs from 1 to 20, so alertId is i - 1 (0 to 19) and the level mix shifts
					// from doGetAlertList2's: five level-4 (4, 8, 12, 16, 20), five level-3 (3, 6,
					// 9, 15, 18), three level-2 (2, 10, 14) and seven level-1.
					for (int i = 1; i <= LISTSIZE; i++) {
						alert = new AlertInfo();
						alert.alertId = i - 1;
						alert.rowNumber = 1;
						if (i % 4 == 0) {
							alert.alertLevel = 4;
							alert.alertReason = "CO: Pulse Pressure Low";
							calender.roll(Calendar.MINUTE, i - 20);
							alert.patient.bedNo=4;
							alert.isLabSupported=true;
							alert.patient.patientName = "Peter Logan";
							alert.patient.bedName="1004";
							alert.ecgFileCount=1;
						} else if (i % 3 == 0) {
							alert.alertLevel = 3;
							alert.alertReason = "SVR Low";
							calender.roll(Calendar.MINUTE, i - 20);
							alert.patient.bedName="1003";
							alert.patient.bedNo=3;
							alert.patient.patientName = "Sandra Turner";
							alert.ecgFileCount=1;
						} else if (i % 2 == 0) {
							alert.alertLevel = 2;
							alert.alertReason = "Rounding Reminder";
							calender.roll(Calendar.MINUTE, i - 20);
							alert.patient.bedNo=2;
							alert.patient.bedName="1002";
							alert.patient.patientName = "Claudia Anderson";
							alert.ecgFileCount=1;
						} else {
							calender.roll(Calendar.MINUTE, i - 20);
							alert.alertLevel = 1;
							alert.alertReason = "HR High";
							alert.patient.bedNo=1;
							alert.patient.bedName="1001";
							alert.patient.patientName = "Michael Lewis";
							alert.isLabSupported=true;
							alert.ecgFileCount=1;
						}

						// Step back one minute per index on even rows, half a minute on odd rows
						if (i % 2 == 0) {
							// The steps accumulate on dd. From now minus 60 s, i=1 subtracts 30 s
							// (now-90 s), i=2 120 s (now-210 s), i=3 90 s (now-300 s) and i=4 240
							// s (now-540 s). Each alert is older than the one before, and the gaps
							// widen as i grows.
							dd = new Date(dd.getTime()
									- (60000 * i));
						} else {
							dd = new Date(
									dd.getTime()
											- (i * 30000));
						}

						// Unlike the other demo lists, this time is stored in 24-hour form and is
						// not passed through TorvevikAlertUtils.parseDate.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"MM/dd/yyyy HH:mm:ss");
						alert.time = "" + sdf.format(dd);
						alert.patient.unitId = -1;
						// A unit name is shown, but unitId stays -1, so the setting lookup still
						// reads the global list.
						alert.patient.unitName = "Vocera Unit";
						alert.alertStatus = "SEND TO MOBILE";
						AlertSetting setting = TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel ? (alert.patient.unitId == -1 ? TorvevikAlertApplication.settings.alertSetting
								.get(alert.alertLevel - 1) : TorvevikAlertUtils
								.getUnitAlertSetting(alert.patient.unitId,
										alert.alertLevel))
								: TorvevikAlertApplication.settings.alertSetting
										.get(alert.alertLevel - 1);

						alert.isAlertAcknowledgedBySomeOne = false;
						alert.isEscalationPossible = true;
						alert.isEscalatedAlert = false;
						alert.isAlertEscalatedBySystem = false;
						// Row numbers already run 1 to 20 here, so the re-stamp below leaves them
						// unchanged and only confirms the last total as the list size.
						alert.rowNumber = i;
						alert.totalNumberOfAlerts=LISTSIZE;
						alert.isPrimaryReceiver = true;
						alert.primaryReceivers = TorvevikAlertApplication.loginUser.userFirstName
								+ " " + TorvevikAlertApplication.loginUser.userLastName;
						alert.setting = setting;
						alert.patient.showDemoLiveStream = true;
						alert.patient.streamStartUrl="URL";
						alert.patient.streamStopUrl="URL";
						alert.description="TACHI";
						alert.alertType="DISCUSSION";
						alert.isLiveStream=true;
						// Every alert parses the same vital string. split takes a regular
						// expression, so the bar is escaped and yields ten name=value tokens for
						// the VitalInfo constructor; an unescaped "|" would match the empty string
						// and split between every character.
						String temp="HR=72|ST-I=0|ST-II=0.6|ST-III=0.1|ST-V=-0.4|ST-V1=-0.4|ST-V5=-0.3|ST-AVR=-0.3|ST-AVF=0.3|ST-AVL=-0.1";
						String[] vitalStr=temp.split("\\|");
						alert.vitalList.add(new VitalInfo(vitalStr));
						alert.isEcgServerEnabled=true;

						alertListForAlertHistory.add(alert);
					}
				
			}

			// The size check matters when building failed on the first alert: without it, get(0)
			// on an empty list would throw outside any recovery.
			if (alertListForAlertHistory != null && alertListForAlertHistory.size()>0) {
				AlertInfo lastAlert = alertListForAlertHistory.get(alertListForAlertHistory.size() - 1);
				lastAlert.rowNumber = lastAlert.totalNumberOfAlerts = alertListForAlertHistory
						.size();
				AlertInfo firstAlert = alertListForAlertHistory.get(0);
				firstAlert.rowNumber = 1;
			}
		} catch (Exception e) {
		}
		return alertListForAlertHistory;
	}
	
	/**
	 * Rebuilds four alerts for one bed on every call. Each alert uses the bed number passed in and
	 * the patient name that getPatientIndex maps it to, matching doGetPatientBedList, which pairs
	 * bed "100i" with name i.
	 */
	public ArrayList<AlertInfo> doGetPatientAlarmList(String bedNumber) {// hardcode
		try {
			
			String[] patientNames = getDemoPatients();
			String patientName="";
			if(patientNames != null && patientNames.length > 0){
				// A non-numeric bed number throws NumberFormatException, and a number outside 1000
				// to 1009 gives index -1 and throws ArrayIndexOutOfBoundsException. Both are
				// caught below before the list field is replaced, so the previous call's list, or
				// null on the first call, is returned.
				patientName=""+patientNames[getPatientIndex(Integer.parseInt(bedNumber))];	
			}
			
			
				// A new list replaces the field on every successful call, so lists returned
				// earlier are not changed by later calls.
				alertListForPatientHistory = new ArrayList<AlertInfo>();

				AlertInfo alert;
				Calendar calender = Calendar.getInstance();

				Date d = calender.getTime();
				long diff = d.getTime() - 60000L;
				Date dd = new Date(diff);
				Log.d("demodate", "AlertTime="
						+ DateFormat.format("MM/dd/yyyy hh:mm:ss aa", dd));
				
					// i from 1 to 4 hits each branch once, giving levels 1, 2, 3 and 4 in that
					// order with alertIds 0 to 3.
					for (int i = 1; i <= 4; i++) {
						alert = new AlertInfo();
						alert.alertId = i - 1;
						alert.rowNumber = 1;
						if (i % 4 == 0) {
							alert.alertLevel = 4;
							alert.alertReason = "CO: Pulse Pressure Low";
							calender.roll(Calendar.MINUTE, i - 20);
							// bedNo follows the level, 1 to 4, while bedName is the caller's bed
							// number for all four alerts.
							alert.patient.bedNo=4;
							alert.isLabSupported=true;
							alert.patient.patientName = ""+patientName;
							alert.patient.bedName=""+bedNumber;
							alert.ecgFileCount=1;
						} else if (i % 3 == 0) {
							alert.alertLevel = 3;
							alert.alertReason = "SVR Low";
							calender.roll(Calendar.MINUTE, i - 20);
							alert.patient.bedName=""+bedNumber;
							alert.patient.bedNo=3;
							alert.patient.patientName = ""+patientName;
							alert.ecgFileCount=1;
						} else if (i % 2 == 0) {
							alert.alertLevel = 2;
							alert.alertReason = "Rounding Reminder";
							calender.roll(Calendar.MINUTE, i - 20);
							alert.patient.bedNo=2;
							alert.patient.bedName=""+bedNumber;
							alert.patient.patientName = ""+patientName;
							alert.ecgFileCount=1;
						} else {
							calender.roll(Calendar.MINUTE, i - 20);
							alert.alertLevel = 1;
							alert.alertReason = "HR High";
							alert.patient.bedNo=1;
							alert.patient.bedName=""+bedNumber;
							alert.patient.patientName = ""+patientName;
							alert.isLabSupported=true;
							alert.ecgFileCount=1;
						}

						// Step back one minute per index on even rows, half a minute on odd rows
						if (i % 2 == 0) {
							// Same accumulating step as doGetAlertList: the four alerts land at
							// now minus 90, 210, 300 and 540 seconds.
							dd = new Date(dd.getTime()
									- (60000 * i));
						} else {
							dd = new Date(
									dd.getTime()
											- (i * 30000));
						}

						SimpleDateFormat sdf = new SimpleDateFormat(
								"MM/dd/yyyy HH:mm:ss");
						alert.time = "" + sdf.format(dd);
						alert.patient.unitId = -1;
						alert.patient.unitName = "Vocera Unit";
						alert.alertStatus = "SEND TO MOBILE";
						AlertSetting setting = TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel ? (alert.patient.unitId == -1 ? TorvevikAlertApplication.settings.alertSetting
								.get(alert.alertLevel - 1) : TorvevikAlertUtils
								.getUnitAlertSetting(alert.patient.unitId,
										alert.alertLevel))
								: TorvevikAlertApplication.settings.alertSetting
										.get(alert.alertLevel - 1);

						alert.isAlertAcknowledgedBySomeOne = false;
						alert.isEscalationPossible = true;
						alert.isEscalatedAlert = false;
						alert.isAlertEscalatedBySystem = false;
						alert.rowNumber = i;
						// Each alert starts with a total of 20 although only four are built; the
						// re-stamp after the loop sets the last one's total to 4 and leaves the
						// other three at 20.
						alert.totalNumberOfAlerts=LISTSIZE;
						alert.isPrimaryReceiver = true;
						alert.primaryReceivers = TorvevikAlertApplication.loginUser.userFirstName
								+ " " + TorvevikAlertApplication.loginUser.userLastName;
						alert.setting = setting;
						alert.patient.showDemoLiveStream = true;
						alert.patient.streamStartUrl="URL";
						alert.patient.streamStopUrl="URL";

						alert.description="TACHI";
						alert.alertType="DISCUSSION";
						alert.isLiveStream=true;
						String temp="HR=72|ST-I=0|ST-II=0.6|ST-III=0.1|ST-V=-0.4|ST-V1=-0.4|ST-V5=-0.3|ST-AVR=-0.3|ST-AVF=0.3|ST-AVL=-0.1";
						String[] vitalStr=temp.split("\\|");
						alert.vitalList.add(new VitalInfo(vitalStr));
						alert.isEcgServerEnabled=true;

						alertListForPatientHistory.add(alert);
					}
				

			if (alertListForPatientHistory != null && alertListForPatientHistory.size()>0) {
				AlertInfo lastAlert = alertListForPatientHistory.get(alertListForPatientHistory.size() - 1);
				lastAlert.rowNumber = lastAlert.totalNumberOfAlerts = alertListForPatientHistory
						.size();
				AlertInfo firstAlert = alertListForPatientHistory.get(0);
				firstAlert.rowNumber = 1;
			}
		} catch (Exception e) {
		}
		return alertListForPatientHistory;
	}

	 /**
	  * Puts one alert at the head of alertList, the list doGetAlertList2 caches and returns, so
	  * that method must have built it first. Levels 4, 3 and 2 select that level's fixed patient
	  * and reason; any other value, including 0 or 5, becomes level 1.
	  */
	 public void addNewAlert(int level) {
		  AlertInfo alert = new AlertInfo();
		  alert.rowNumber = 1;
		  // Id and row values come from the size before the insert. With the initial 20 alerts the
		  // new one gets id 21 and rowNumber and total 21; the next doGetAlertList2 call then
		  // re-stamps its rowNumber to 1.
		  alert.alertId = alertList.size() + 1;
		  alert.patient.patientName = "patient " + alert.alertId;
		  alert.patient.bedName = "BED " + alert.alertId;
		  // The time is taken when the alert is added, and parseDate is applied only after the
		  // level branch runs.
		  alert.time = DateFormat.format("MM/dd/yyyy hh:mm:ss aa", Calendar.getInstance().getTime()).toString();

		  // test alert
		  if (level == 4) {
			   alert.alertLevel = 4;
			   alert.alertReason = "CO: Pulse Pressure Low";
			   alert.patient.bedNo = 4;
			   alert.patient.patientName = "Peter Logan";
			   alert.patient.bedName = "1004";
			   alert.ecgFileCount = 1;
		  } else if (level == 3) {
			   alert.alertLevel = 3;
			   alert.alertReason = "SVR Low";
			   alert.patient.bedName = "1003";
			   alert.patient.bedNo = 3;
			   alert.patient.patientName = "Sandra Turner";
			   alert.ecgFileCount = 1;
		  } else if (level == 2) {
			   alert.alertLevel = 2;
			   alert.patient.bedNo = 2;
			   alert.patient.bedName = "1002";
			   alert.patient.patientName = "Claudia Anderson";
			   alert.alertReason = "CAL ERROR";
			   alert.ecgFileCount = 1;
		  } else {
			   alert.alertLevel = 1;
			   alert.alertReason = "HR High";
			   alert.patient.bedNo = 1;
			   alert.patient.bedName = "1001";
			   alert.patient.patientName = "Michael Lewis";
			   alert.ecgFileCount = 1;
		  }

		  alert.time = TorvevikAlertUtils.parseDate(alert.time);
		  alert.patient.unitId = -1;
		  alert.patient.unitName = "";
		  alert.alertStatus = "SEND TO MOBILE";
		  AlertSetting setting = TorvevikAlertApplication.loginUser.isAlertSettingsAtUnitLevel ? (alert.patient.unitId == -1 ? TorvevikAlertApplication.settings.alertSetting.get(alert.alertLevel - 1) : TorvevikAlertUtils
			    .getUnitAlertSetting(alert.patient.unitId, alert.alertLevel)) : TorvevikAlertApplication.settings.alertSetting.get(alert.alertLevel - 1);

		  alert.isAlertAcknowledgedBySomeOne = false;
		  // Unlike the alerts built by the list methods, added alerts are marked as not open to
		  // escalation.
		  alert.isEscalationPossible = false;
		  alert.isEscalatedAlert = false;
		  alert.isAlertEscalatedBySystem = false;
		  alert.rowNumber = alertList.size() + 1;
		  alert.totalNumberOfAlerts = alertList.size() + 1;
		  alert.isPrimaryReceiver = true;
		  alert.primaryReceivers = TorvevikAlertApplication.loginUser.userLastName + "," + TorvevikAlertApplication.loginUser.userFirstName;
		  alert.setting = setting;
		  alert.patient.showDemoLiveStream = true;
		  alert.patient.streamStartUrl = "URL";
		  alert.patient.streamStopUrl = "URL";
		  alert.description = "TACHI";
		  alert.alertType = "DISCUSSION";
		  alert.isLiveStream = true;

		  alert.isEcgServerEnabled = true;

		  // Index 0 puts the newest alert first; the item that was last before the insert stays
		  // last and is re-stamped by doGetAlertList2.
		  alertList.add(0, alert);
	 }
	
	/**
	 * Picks a bundled waveform asset from the number at the end of fileName. The text after the
	 * first underscore, or after the second if there is one, must parse as an int. Even numbers
	 * pick File2, or File4 once the waveform is refreshed, and odd numbers pick File1, or File3
	 * once refreshed. For "x_3_8", the text after the first underscore is "3_8" and after the
	 * second is "8", which is even. Returns null outside a demo session or when there is no
	 * underscore; the caller receives the open stream and must close it.
	 */
	public InputStream getEcgFile(AssetManager assetManager,String fileName) {
		InputStream in=null;
		if(TorvevikAlertApplication.loginUser.sessionId.equalsIgnoreCase("demo") && fileName.indexOf("_")!=-1)
		{
			// Only two underscores are stripped: "a_b_c_4" leaves "c_4", which fails to parse and
			// lands in the fallback below.
			String s=fileName.substring(fileName.indexOf("_")+1);	
			if(s.indexOf("_")!=-1){
				s=s.substring(s.indexOf("_")+1);				
			}
			try {
				// EcgWaveformActivity.isWaveformRefreshed is a static flag read at call time, so
				// the same file name can open a different asset before and after a refresh.
				if(Integer.parseInt(s)%2==0){
					if(EcgWaveformActivity.isWaveformRefreshed){
						in = assetManager.open("File4");	
					}
					else{
						in = assetManager.open("File2");
					}					
				}
				else{
					if(EcgWaveformActivity.isWaveformRefreshed){
						in = assetManager.open("File3");						
					}
					else{
						in = assetManager.open("File1");	
					}										
				}
			} catch (Exception e1) {
				// A parse failure or an asset that cannot be opened both fall back to File1; if
				// File1 also fails to open, the method returns null.
				try {
					in = assetManager.open("File1");
				} catch (IOException e2) {
				}
			}
		}
		return in;
	}
	
	/**
	 * Demo stub for escalating an alert; always returns an empty string.
	 */
	public String doEscalateAlertToPhysician(
			final ProgressDialogManager progrssdialog,final MessageHandler messageHandler,
			int alertId, int nextEscalationlevel) {
		return "";
	}

	/**
	 * Gets the demo list of beds with their primary nurses
	 */
	public ArrayList<BedInfo> doGetBedAssignmentList() {
		ArrayList<BedInfo> bedAssignList = new ArrayList<BedInfo>();
		BedInfo bedInfo;

		bedInfo = new BedInfo();
		bedInfo.bedID = 1;
		bedInfo.bedNumber = "1000";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Nora Blake";
		bedAssignList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 2;
		bedInfo.bedNumber = "1001";
		bedInfo.primaryNurseID = "2";
		bedInfo.primaryNurseName = "Ivy Porter";
		bedAssignList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 3;
		bedInfo.bedNumber = "1002";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Rita Mendes";
		bedAssignList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 4;
		bedInfo.bedNumber = "1003";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "";
		bedAssignList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 5;
		bedInfo.bedNumber = "1004";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Oscar Reed";
		bedAssignList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 6;
		bedInfo.bedNumber = "1005";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "";
		bedAssignList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 7;
		bedInfo.bedNumber = "1006";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "";
		bedAssignList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 8;
		bedInfo.bedNumber = "1007";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Victor hale";
		bedAssignList.add(bedInfo);

		return bedAssignList;
	}
	
	/**
	 * Gets the list of all patients. for demo role field is introduce
	 */
	public ArrayList<PatientInfo> doGetPatientBedList() {
		// Ten patients, one per name from getDemoPatients, which must hold at least ten entries.
		// Appending the index to "100" gives the four-digit names "1000" to "1009" only because
		// the loop stops below 10. Role alternates between "p" for even i and "s" for odd i.
		ArrayList<PatientInfo> patientList = new ArrayList<PatientInfo>();
		PatientInfo patient;
		String[] name=getDemoPatients();
		for (int i = 0; i < 10; i++) {
			patient=new PatientInfo();
				patient.patientName=name[i];
				patient.bedName="100"+i;
				patient.unitName="name";
				patient.streamStartUrl="URL";
				patient.streamStopUrl="URL";
				patient.showDemoLiveStream=true;
				if(i%2==0){
					patient.role="p";
				}
				else{
					patient.role="s";
				}				
				patientList.add(patient);
		}
		return patientList;
	}
	
	/**
	 * Gets the list of Secondary nurse
	 */
	public ArrayList<BedInfo> doGetSecondaryBedAssignmentList() {
		
		// Ten beds, 1000 to 1009, each with five secondary nurse names and a five-part,
		// pipe-separated secondaryNurseIDCollection. The three beds with isSecondaryNurseAssigned
		// set (1003, 1005, 1009) use "0|0|3|0|5" and show "demoNurse". Bed 1004 uses "1|0|3|0|5",
		// the others use "1|2|3|4|5", and all except those three show a string of seven spaces.
		ArrayList<BedInfo> bedAssignList = new ArrayList<BedInfo>();
		BedInfo bedInfo;
		ArrayList<String> secNurse = new ArrayList<String>();
		secNurse.add("Unassign");
		secNurse.add("User1");


		bedInfo = new BedInfo();
		bedInfo.bedID = 1;
		bedInfo.bedNumber = "1000";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Nora Blake";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Felix Grant");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedAssignList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 2;
		bedInfo.bedNumber = "1001";
		bedInfo.primaryNurseID = "2";
		bedInfo.primaryNurseName = "Ivy Porter";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedAssignList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 3;
		bedInfo.bedNumber = "1002";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Marshal Snow";
		// isPrimaryNurseAssigned is true only on beds 1002, 1004, 1006 and 1008, all with
		// primaryNurseID "1" and the same primary name.
		bedInfo.isPrimaryNurseAssigned = true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedAssignList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 4;
		bedInfo.bedNumber = "1003";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "Hana Ortiz";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.isSecondaryNurseAssigned=true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "0" + "|" + "0" + "|" + "3" + "|" + "0"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Marshal Snow");
		bedInfo.secondaryNurseNames.add("Emily Stark");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="demoNurse";
		bedAssignList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 5;
		bedInfo.bedNumber = "1004";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Marshal Snow";
		bedInfo.isPrimaryNurseAssigned = true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "0" + "|" + "3" + "|" + "0"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Emily Stark");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedAssignList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 6;
		bedInfo.bedNumber = "1005";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "Gail Fisher";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.isSecondaryNurseAssigned=true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "0" + "|" + "0" + "|" + "3" + "|" + "0"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Marshal Snow");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseToDisplay="demoNurse";
		bedAssignList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 7;
		bedInfo.bedNumber = "1006";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Marshal Snow";
		bedInfo.isPrimaryNurseAssigned = true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedAssignList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 8;
		bedInfo.bedNumber = "1007";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "Ruth Palmer";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Emily Stark");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Felix Grant");
		bedInfo.secondaryNurseToDisplay="       ";
		bedAssignList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 9;
		bedInfo.bedNumber = "1008";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Marshal Snow";
		bedInfo.isPrimaryNurseAssigned = true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Ruth Palmer");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedAssignList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 10;
		bedInfo.bedNumber = "1009";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "Felix Grant";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.isSecondaryNurseAssigned=true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "0" + "|" + "0" + "|" + "3" + "|" + "0"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Marshal Snow");
		bedInfo.secondaryNurseNames.add("Ruth Palmer");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="demoNurse";
		bedAssignList.add(bedInfo);

		return bedAssignList;
	}
	
	/**
	 * Splits the same ten beds into three groups: Group 1 holds 1000 to 1002, Group 2 1003 to 1007
	 * and Group 3 1008 and 1009. Values match doGetSecondaryBedAssignmentList bed for bed, but new
	 * BedInfo objects are built here, so changing one list does not change the other.
	 */
	public ArrayList<BedGroupInfo> doGetBedGroupList(){
		ArrayList<BedGroupInfo> bedGroupList=new ArrayList<BedGroupInfo>();
		
		BedGroupInfo bedGroupInfo= new BedGroupInfo();
		bedGroupInfo.bedGroupId=1;
		bedGroupInfo.bedGroupName="Group 1";
		// Each group gets its own new bedList; the bedInfo variable is reused, but every add puts
		// in a newly built object.
		bedGroupInfo.bedList=new ArrayList<BedInfo>();
		
		BedInfo bedInfo;
		bedInfo = new BedInfo();
		bedInfo.bedID = 1;
		bedInfo.bedNumber = "1000";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Nora Blake";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Felix Grant");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedGroupInfo.bedList.add(bedInfo);

		bedInfo = new BedInfo();
		bedInfo.bedID = 2;
		bedInfo.bedNumber = "1001";
		bedInfo.primaryNurseID = "2";
		bedInfo.primaryNurseName = "Ivy Porter";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedGroupInfo.bedList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 3;
		bedInfo.bedNumber = "1002";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Marshal Snow";
		bedInfo.isPrimaryNurseAssigned = true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedGroupInfo.bedList.add(bedInfo);
		
		// The group is added after its three beds; later groups reuse the variable but build a new
		// BedGroupInfo, so this one is not changed by them.
		bedGroupList.add(bedGroupInfo);
		
		
		bedGroupInfo= new BedGroupInfo();
		bedGroupInfo.bedGroupId=2;
		bedGroupInfo.bedGroupName="Group 2";
		bedGroupInfo.bedList=new ArrayList<BedInfo>();
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 4;
		bedInfo.bedNumber = "1003";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "Hana Ortiz";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.isSecondaryNurseAssigned=true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "0" + "|" + "0" + "|" + "3" + "|" + "0"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Marshal Snow");
		bedInfo.secondaryNurseNames.add("Emily Stark");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="demoNurse";
		bedGroupInfo.bedList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 5;
		bedInfo.bedNumber = "1004";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Marshal Snow";
		bedInfo.isPrimaryNurseAssigned = true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "0" + "|" + "3" + "|" + "0"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Emily Stark");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedGroupInfo.bedList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 6;
		bedInfo.bedNumber = "1005";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "Gail Fisher";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.isSecondaryNurseAssigned=true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "0" + "|" + "0" + "|" + "3" + "|" + "0"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Marshal Snow");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseToDisplay="demoNurse";
		bedGroupInfo.bedList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 7;
		bedInfo.bedNumber = "1006";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Marshal Snow";
		bedInfo.isPrimaryNurseAssigned = true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedGroupInfo.bedList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 8;
		bedInfo.bedNumber = "1007";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "Ruth Palmer";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Rita Mendes");
		bedInfo.secondaryNurseNames.add("Emily Stark");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Felix Grant");
		bedInfo.secondaryNurseToDisplay="       ";
		bedGroupInfo.bedList.add(bedInfo);
		
		bedGroupList.add(bedGroupInfo);
		
		
		bedGroupInfo= new BedGroupInfo();
		bedGroupInfo.bedGroupId=3;
		bedGroupInfo.bedGroupName="Group 3";
		bedGroupInfo.bedList=new ArrayList<BedInfo>();
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 9;
		bedInfo.bedNumber = "1008";
		bedInfo.primaryNurseID = "1";
		bedInfo.primaryNurseName = "Marshal Snow";
		bedInfo.isPrimaryNurseAssigned = true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseIDCollection = "1" + "|" + "2" + "|" + "3" + "|" + "4"
				+ "|" + "5";
		bedInfo.secondaryNurseNames.add("Nora Blake");
		bedInfo.secondaryNurseNames.add("Ruth Palmer");
		bedInfo.secondaryNurseNames.add("Hana Ortiz");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="       ";
		bedGroupInfo.bedList.add(bedInfo);
		
		bedInfo = new BedInfo();
		bedInfo.bedID = 10;
		bedInfo.bedNumber = "1009";
		bedInfo.primaryNurseID = "0";
		bedInfo.primaryNurseName = "Felix Grant";
		bedInfo.isPrimaryNurseAssigned = false;
		bedInfo.isSecondaryNurseAssigned=true;
		bedInfo.secondaryNurseID = null;
		bedInfo.secondaryNurseNameCollection = "";
		bedInfo.secondaryNurseIDCollection = "0" + "|" + "0" + "|" + "3" + "|" + "0"
				+ "|" + "5";
		bedInfo.secondaryNurseNames = new ArrayList<String>(5);
		bedInfo.secondaryNurseNames.add("Marshal Snow");
		bedInfo.secondaryNurseNames.add("Ruth Palmer");
		bedInfo.secondaryNurseNames.add("Ivy Porter");
		bedInfo.secondaryNurseNames.add("Oscar Reed");
		bedInfo.secondaryNurseNames.add("Gail Fisher");
		bedInfo.secondaryNurseToDisplay="demoNurse";
		bedGroupInfo.bedList.add(bedInfo);
		
		bedGroupList.add(bedGroupInfo);
		
		return bedGroupList;
	}
	
	
	
	/**
	 * Returns a new ten-name array on each call, so a caller may change it without affecting
	 * others; position i is the patient getPatientIndex gives for bed 1000 + i.
	 */
	public String[] getDemoPatients(){
		String[] name=null;
		try {
			name = new String[] { "Peter Logan",
					"Michael Lewis", "Jeff Carter", "Sandra Turner", "Margaret Green",
		      "Diana Pollard", "William Thompson", "Linda Edwards","Claudia Anderson",
		      "Lauren Bridgeman"};
		} catch (Exception e) {
		}
		
		return name;
	}
	
	/**
	 * Maps beds 1000 to 1009 to indexes 0 to 9, which equals bed - 1000 within that range. Any
	 * other bed returns -1; used as an array index, that throws in doGetPatientAlarmList, whose
	 * catch absorbs it.
	 */
	public int getPatientIndex(int bed){
		int index=-1;
		switch (bed) {
		case 1000:
			index=0;
			break;
			
		case 1001:
			index=1;
			break;
			
		case 1002:
			index=2;
			break;
			
		case 1003:
			index=3;
			break;
			
		case 1004:
			index=4;
			break;
			
		case 1005:
			index=5;
			break;
			
		case 1006:
			index=6;
			break;
			
		case 1007:
			index=7;
			break;
			
		case 1008:
			index=8;
			break;
			
		case 1009:
			index=9;
			break;
			
		default:
			break;
		}
		
		return index;
	}

}
