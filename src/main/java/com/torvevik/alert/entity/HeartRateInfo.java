package com.torvevik.alert.entity;

/**
 * Name, value and time of a reading, never null after construction.
 */
public class HeartRateInfo {
	public String name;
	public String value;
	public String time;

	public HeartRateInfo() {
		name = "";
		value = "";
		time = "";
	}
}
