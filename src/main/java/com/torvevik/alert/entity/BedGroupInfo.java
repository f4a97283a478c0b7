/*
 * A named group of beds with selection and expansion flags for the bed screens; bedList stays null
 * until filled, so it must be checked before use.
 */
package com.torvevik.alert.entity;

import java.util.ArrayList;

public class BedGroupInfo {
	public int bedGroupId;
	public String bedGroupName;
	public ArrayList<BedInfo> bedList;
	public boolean isSelectedForAssignment;
	public boolean isSelectedForUnassignment;
	public boolean isExpanded;
	public String status;

	public BedGroupInfo() {
		bedGroupId = -1;
		bedGroupName = "";
		bedList = null;
		isSelectedForAssignment = false;
		isSelectedForUnassignment = false;
		isExpanded = false;
		status = "";
	}
}
