/*
 * Sound, vibration, color and reminder settings for alerts, keyed by group, unit and level, with
 * separate day and night tones and volumes and the night window held as text. The defaults give
 * full volume day and night, one ring play and no reminders.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class AlertSetting implements Serializable {

	public int alertColor;
	public boolean isVibrate;
	public int alertRingToneId;
	public int ringtoneVolumn;
	public int dayRingToneId;
	public int nightRingToneId;
	public int dayAlertVolume;
	public int nightAlertVolume;
	public String nightStartTime;
	public String nightEndTime;
	public int ringPlayCount, groupId, unitId, level, reminderCount, remindertimeInterval;

	public AlertSetting() {
		alertColor = -65281;
		isVibrate = false;
		alertRingToneId = 0;
		ringtoneVolumn = 0;
		dayRingToneId = 0;
		nightRingToneId = 0;
		dayAlertVolume = 100;
		nightAlertVolume = 100;
		nightStartTime = "";
		nightEndTime = "";
		ringPlayCount = 1;
		groupId = 0;
		unitId = 0;
		level = 0;
		reminderCount = 0;
		remindertimeInterval = 0;

	}
	
	/**
	 * Builds a one-line log summary of level, unit, night window, volumes, tones, ring count and
	 * reminders; color, vibration, the alert tone and volume, and group id are left out.
	 */
	public String toString(){
		return "level "+level+" unitId "+unitId+" nightEndTime "+nightEndTime+" nightStartTime "+nightStartTime+" dayAlertVolume "+dayAlertVolume+
				" nightAlertVolume "+nightAlertVolume+" dayRingToneId "+dayRingToneId+" nightRingToneId "+nightRingToneId+" ringPlayCount "+ringPlayCount
				+"reminderCount "+reminderCount+" remindertimeInterval "+remindertimeInterval;
	}
	
	
}
