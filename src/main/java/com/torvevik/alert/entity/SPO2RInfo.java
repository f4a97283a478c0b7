package com.torvevik.alert.entity;

/**
 * Name, value and time of a reading, never null after construction.
 */
public class SPO2RInfo {
	public String name;
	public String value;
	public String time;

	public SPO2RInfo() {
		name = "";
		value = "";
		time = "";
	}
}
