/*
 * Patient and bed details carried with an alert: names, unit, role, live stream URLs and flags,
 * plus the latest blood pressure, heart rate, SpO2 and SPO2R readings. The constructor creates all
 * four reading objects empty, so they are non-null until reassigned, and sets unitId to -1 while
 * bedNo starts at 0.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class PatientInfo implements Serializable {

	private static final long serialVersionUID = -4866692776061529113L;

	public int bedNo;
	public String bedName;
	public String patientId;
	public String patientName;
	public String streamStartUrl;
	public String streamStopUrl;
	public String unitName;
	public int unitId;
	public boolean showDemoLiveStream, isLiveStreamEnabled;
	public String role;
	public String patientFirstName, patientLastName;

	public BloodPressureInfo bloodPressureInfo;
	public HeartRateInfo heartRateInfo;
	public SPO2RInfo spo2rInfo;
	public SPO2Info spo2Info;

	public PatientInfo() {
		bedNo = 0;
		bedName = "";
		patientId = "";
		patientName = "";
		streamStartUrl = "";
		streamStopUrl = "";
		unitName = "";
		unitId = -1;
		showDemoLiveStream = false;
		isLiveStreamEnabled = false;
		role = "";
		patientFirstName = "";
		patientLastName = "";

		bloodPressureInfo = new BloodPressureInfo();
		heartRateInfo = new HeartRateInfo();
		spo2rInfo = new SPO2RInfo();
		spo2Info = new SPO2Info();
	}
}
