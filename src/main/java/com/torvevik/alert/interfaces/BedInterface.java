/*
 * Callback contract for assigning and deassigning beds and secondary caregivers by ID and for
 * showing a message string; every method receives an Android Context.
 */
package com.torvevik.alert.interfaces;

import android.content.Context;

import com.torvevik.alert.entity.BedInfo;

public interface BedInterface {
	public void viewSecondaryNurseSelection(Context context, BedInfo bedData, int deviceID, int groupID, int roomID);
	public void assignBedToPrimary(Context context, int deviceID, boolean isBBAssignToPrimary);
	public void assignSecondaryToGroup(Context context, int caregiverID, boolean isBBAssignToSecondary);
	public void deassignBedFromPrimary(Context context, int deviceID, boolean isBBAssignToPrimary);
	/**
	 * Takes a device ID and the primary flag, unlike assignSecondaryToGroup, which takes a
	 * caregiver ID.
	 */
	public void deassignSecondaryFromGroup(Context context, int deviceID, boolean isBBAssignToPrimary);
	
	public void showMessage(Context context, String message);
}
