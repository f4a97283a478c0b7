package com.torvevik.alert.entity;

/**
 * Name, value and time of a reading, never null after construction.
 */
public class BloodPressureInfo {
	public String name;
	public String value;
	public String time;

	public BloodPressureInfo() {
		name = "";
		value = "";
		time = "";
	}
}
