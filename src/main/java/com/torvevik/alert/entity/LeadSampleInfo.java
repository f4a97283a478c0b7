/*
 * One sample across every lead: the array length is the lead count given, and each value starts at
 * 0 until parsed.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

public class LeadSampleInfo implements Serializable {

	public float lead[];

	public LeadSampleInfo(int leadType) {
		lead = new float[leadType];
	}
}
