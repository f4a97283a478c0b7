/*
 * Serializable holder for one array of vital strings, set by its constructor.
 */
package com.torvevik.alert.entity;

import java.io.Serializable;

@SuppressWarnings("serial")
public class VitalInfo implements Serializable {
	
	public String[] allVitals = null;
	
	public VitalInfo(String[] allVitals){
		this.allVitals = allVitals;
	}	
}
