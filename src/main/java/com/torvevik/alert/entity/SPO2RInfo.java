/*
 * One named SPO2R reading with value and time as text, empty until filled.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

@SuppressWarnings("serial")
public class SPO2RInfo implements Serializable {
	public String name;
	public String value;
	public String time;

	public SPO2RInfo() {
		name = "";
		value = "";
		time = "";
	}
}
