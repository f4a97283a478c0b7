/*
 * Holds one alert for the mobile client together with its patient, forwarding record, sound
 * settings and vital readings, and works out from the status text and flags whether the alert
 * counts as read, still needs acknowledging, or can be escalated. The three checks call methods on
 * alertStatus directly, so they rely on the constructor having set it to an empty string rather
 * than null. The constructor creates every nested object except ecgList.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class AlertInfo implements Serializable {

	/**
	 * Status texts matched against alertStatus; isRead and isEscalationPossible compare them
	 * exactly, while istoBeAcknowledge ignores case.
	 */
	public static final String STATUS_READ = "RECEIVED AT MOBILE";
	public static final String STATUS_ACKNOWLEDGED = "ALERT ACKNOWLEDGED";

	public static final String STATUS_ESCALATED = "ALERT ESCALATED";
	public static final String STATUS_SILENCED = "MONITOR SILENCED";
	public static final String STATUS_CANCELLED = "MONITOR CANCELLED";
	public static final String STATUS_MANUALLY_ESCALATED = "ACK CANCELED ESCALATED";

	public static final int NURSE_DROP_LEVEL = 6;
	public String time;
	public String comment;
	public String acknowledgeBy;
	public String diagnosis;
	public String attachmentFileName;
	public String description;
	public String instruction;
	public String alertReason;
	public String alertStatus;
	public String alertType;
	public String prescription;
	public boolean isLabSupported;
	public String callBackNumber;
	public String primaryReceivers;
	public int alertId, alertLevel, ecgFileCount, imageFileCount,
			alertStatusID, rowNumber;
	public int currentReminderCount;
	public long currentReminderTime;
	public int totalNumberOfAlerts;
	public boolean isPrimaryReceiver, isAlertAcknowledgedBySomeOne,
			isEscalationPossible, isEscalatedAlert, isAlertEscalatedBySystem,
			isStatusUpdatedToServer;

	/**
	 * True for five of the statuses, or when someone else has acknowledged; a fresh object with an
	 * empty status and no flags gives false.
	 */
	public boolean isRead() {
		return alertStatus.equals(STATUS_READ)
				|| alertStatus.equals(STATUS_ACKNOWLEDGED)
				|| alertStatus.equals(STATUS_ESCALATED)
				|| alertStatus.equals(STATUS_SILENCED)
				|| alertStatus.equals(STATUS_CANCELLED)
				|| isAlertAcknowledgedBySomeOne;

	}

	/**
	 * Branches are tested in order and the first match wins, so an acknowledged status beats every
	 * escalation flag. Example: status "alert escalated" in lower case, not a primary receiver,
	 * escalated by the system: the first two tests fail, the next two need a primary receiver, and
	 * the fifth matches and returns false. Any state not caught above returns true.
	 */
	public boolean istoBeAcknowledge() {
		if (alertStatus.equalsIgnoreCase(STATUS_ACKNOWLEDGED)) {
			return false;
		} else if (isAlertAcknowledgedBySomeOne) {
			return false;
		} else if (isAlertEscalatedBySystem && isPrimaryReceiver) {
			return true;
		} else if (alertStatus.equalsIgnoreCase(STATUS_ESCALATED)
				&& isPrimaryReceiver) {
			return true;
		} else if (alertStatus.equalsIgnoreCase(STATUS_ESCALATED)
				&& isAlertEscalatedBySystem) {
			return false;
		} else if (isEscalationPossible) {
			return true;
		}
		return true;
	}

	/**
	 * The flag alone is not enough: the status must be neither escalated nor acknowledged, in
	 * exact case, and no one else may have acknowledged.
	 */
	public boolean isEscalationPossible() {
		if (isEscalationPossible && !alertStatus.equals(STATUS_ESCALATED)
				&& !alertStatus.equals(STATUS_ACKNOWLEDGED)
				&& !isAlertAcknowledgedBySomeOne) {

			return true;
		}
		return false;
	}

	public boolean isLiveStream;

	public boolean isEcgServerEnabled;

	public String alarmReason;

	public ArrayList<VitalInfo> vitalList;

	public ForwardInfo forwardInfo;

	public PatientInfo patient;

	public AlertSetting setting;

	public ArrayList<EcgInfo> ecgList;

	/**
	 * vitalList starts empty but ecgList starts null, so callers must check ecgList;
	 * isStatusUpdatedToServer starts true, and acknowledgeBy starts with a fixed placeholder name
	 * rather than empty.
	 */
	public AlertInfo() {
		time = "";
		comment = "";
		acknowledgeBy = "Nurse, Demo";
		diagnosis = "";
		instruction = "";
		alertReason = "";
		alertStatus = "";
		alertType = "";
		prescription = "";
		isLabSupported = false;
		callBackNumber = "";
		attachmentFileName = "";
		description = "";
		primaryReceivers = "";

		alertId = -1;
		alertLevel = -1;
		ecgFileCount = 0;
		imageFileCount = 0;
		alertStatusID = -1;
		rowNumber = 0;
		currentReminderCount = 0;
		currentReminderTime = 0;
		totalNumberOfAlerts = 0;

		isPrimaryReceiver = false;
		isAlertAcknowledgedBySomeOne = false;
		isEscalationPossible = false;
		isEscalatedAlert = false;
		isAlertEscalatedBySystem = false;
		isStatusUpdatedToServer = true;
		isLiveStream = false;
		isEcgServerEnabled = false;

		alarmReason = "";

		vitalList = new ArrayList<VitalInfo>();
		forwardInfo = new ForwardInfo();
		patient = new PatientInfo();
		setting = new AlertSetting();
		ecgList = null;
	}

}
