/*
 * One bed as shown in the bed lists: its unit, patient, primary and secondary nurses, latest alert
 * level and times, live stream URLs, group, and several selection and highlight flags. Secondary
 * nurses are kept both as strings and as name and ID lists; the constructor sets the strings empty
 * but leaves both lists null, so code reading them must check for null first.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class BedInfo implements Serializable {
	public int bedID;
	public String bedNumber;
	public String primaryNurseID;
	public int unitID;
	public String unitName;
	public String patientID;
	public String patientName;
	public int maxAlertLevel;

	public String maxLevelDateTime;
	public String latestAlertTime;
	public int unreadCount;
	public int alertLevelColor;
	public String secondaryNurseToDisplay;
	public String secondaryNurseNameCollection;
	public String secondaryNurseIDCollection;
	public ArrayList<String> secondaryNurseNames;
	public ArrayList<Integer> secondaryNurseID;
	public String primaryNurseName;
	public boolean isPrimaryNurseAssigned;
	public boolean isSecondaryNurseAssigned;
	public String streamStartUrl;
	public String streamStopUrl;
	public int position, secondaryPosition;
	/**
	 * Static, so one value is shared by every bed and the constructor never resets it; it is also
	 * not written out when a bed is serialized.
	 */
	public static boolean isLiveStremEnabled;
	public boolean selected;
	public boolean isBedLocked;

	public boolean isPrimarySelected;
	public boolean isSecondarySelected;

	public boolean isForwardedPrimary;
	public boolean isForwardedSecondary;
	public boolean isNewAlertPresent;
	public boolean onLongSelected;
	public boolean onSingleTapSelected;
	public int bedGroupId;
	public String bedGroupName;

	/**
	 * bedGroupId starts at -1, matching the BedGroupInfo default, while bedID and unitID start at
	 * 0.
	 */
	public BedInfo() {
		bedID = 0;
		bedNumber = "";
		primaryNurseID = "";
		primaryNurseName = "";
		isPrimarySelected = false;
		isSecondarySelected = false;
		unitID = 0;
		unitName = "";
		maxAlertLevel = 0;
		maxLevelDateTime = "";
		latestAlertTime = "";
		streamStartUrl = "";
		streamStopUrl = "";
		patientID = "";
		patientName = "";
		unreadCount = 0;
		alertLevelColor = 0;
		isNewAlertPresent = false;
		onLongSelected = false;
		onSingleTapSelected = false;
		secondaryNurseNameCollection = "";
		secondaryNurseToDisplay = "";
		secondaryNurseIDCollection = "";
		secondaryNurseNames = null;
		secondaryNurseID = null;
		isSecondaryNurseAssigned = false;
		isPrimaryNurseAssigned = false;
		secondaryPosition = 0;
		position = 0;
		selected = false;
		isForwardedPrimary = false;
		isForwardedSecondary = false;
		isBedLocked = false;
		bedGroupId = -1;
		bedGroupName = "";
	}
}
